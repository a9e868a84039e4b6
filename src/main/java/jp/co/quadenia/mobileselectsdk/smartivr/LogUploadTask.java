/*
 * Posts log JSON to the URL given to execute and writes the JSON to its file path instead when the
 * network is unavailable or the reply is not HTTP 200. onPreExecute checks the network and creates
 * the FileDownloader, doInBackground sends, and onPostExecute inspects the status code.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;

import jp.co.quadenia.mobileselectsdk.bridge.FileDownloader;
import jp.co.quadenia.mobileselectsdk.bridge.OperationLogSender;
import jp.co.quadenia.mobileselectsdk.network.Logger;

public class LogUploadTask extends AsyncTask<String, Void, String> {
	private Context context;
	private String filePath;
	private static final String TAG = LogUploadTask.class.getSimpleName();
	protected String data;

	FileDownloader sender;

	public LogUploadTask(Context context, String filePath, String json) {
		this.context = context;
		this.filePath = filePath;
		this.data = json;
	}

	private boolean saveToFile() {

		boolean ret = false;

		try {

			FileWriter fileWriter = new FileWriter(filePath);
			fileWriter.write(data);
			fileWriter.close();

			// Reached only after the file has been written, since an IOException jumps past it.
			OperationLogSender.setReservation();

			ret = true;
		} catch (IOException e) {
			Logger.logDebug(TAG, e.toString());
		}

		return ret;
	}

	@Override
	protected String doInBackground(String... param) {

		// 中断要求の検出
		if (isCancelled()) {
			return null;
		}

		Logger.logDebug(TAG, param[0]);

		// The request body is "data=" followed by the JSON exactly as it was passed in.
		String response = sender.doPostSend(param[0], "data=" + data);
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (sender.getStatusCode() != HttpURLConnection.HTTP_OK) {
			saveToFile();
		}

		Logger.logDebug(TAG, String.format("onPostExecute(): status code(%d), result=%s", sender.getStatusCode(), result));
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

		if (!SmartIVRUtils.checkNetworkEnabled(context)) {
			// ネットワーク接続されていない場合はリクエストを作成せずにログだけ保管して終了
			saveToFile();
			// Cancelling here makes doInBackground return null if it runs, and AsyncTask then
			// skips onPostExecute, which would otherwise read the sender that this path leaves
			// unset.
			cancel(true);
			return;
		}

		sender = new FileDownloader();
		if (!SmartIVRUtils.checkNetworkEnabled(context)) {
			// 再チェックで接続されていない場合もログだけ保管して終了
			saveToFile();
			cancel(true);
		}
	}
}
