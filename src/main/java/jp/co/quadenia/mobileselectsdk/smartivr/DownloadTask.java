/*
 * Runs one POST download off the main thread and reports the result through DownloadCallback.
 * onPreExecute builds a FileDownloader with the read timeout and cancels the task when no network
 * is available. doInBackground posts HttpTransport data plus parameters derived from the first
 * URL. onPostExecute hands over bytes only for HTTP 200. When the task is cancelled, AsyncTask
 * calls onCancelled instead, which reports failure.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

import jp.co.quadenia.mobileselectsdk.network.HttpTransport;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * ダウンロード用非同期タスク.
 */
public class DownloadTask extends AsyncTask<String, Void, ByteArrayOutputStream> {
    private static final String TAG = DownloadTask.class.getSimpleName();
    private Context context;
    private DownloadCallback callback;
    private int readTimeout;


    /**
     * Created in onPreExecute, which the other callbacks rely on having run first.
     */
    FileDownloader downloader = null;

    public DownloadTask(Context context, DownloadCallback callback, int readTimeout) {
        this.context = context;
        this.callback = callback;
        this.readTimeout = readTimeout;
    }

    @Override
    protected ByteArrayOutputStream doInBackground(String... urls) {

        // After a cancel in onPreExecute this returns null without any network access, and
        // AsyncTask then calls onCancelled rather than onPostExecute.
        if (isCancelled()) {
            return null;
        }

        // Only urls[0] is used; any further URLs are ignored.
        Logger.logDebug(TAG, urls[0]);

        String data = HttpTransport.getDataParam();

        // The posted body is the data string followed by these params.
        String params = HttpTransport.createAddParams(urls[0], data);

        // ダウンロード実行
        return downloader.doPostDownload(urls[0], data + params);
    }

    @Override
    protected void onPostExecute(ByteArrayOutputStream result) {
        super.onPostExecute(result);
        byte[] retByte = null;
        boolean status = false;

        // A non-200 code still reaches the callback with null and false and the real code. The
        // catch turns a null result into a failure.
        if (downloader.getStatusCode() == HttpURLConnection.HTTP_OK) {
            try {
                retByte = result.toByteArray();
                status = true;

            } catch (Exception e) {
                Logger.logDebug(TAG, e.toString());
            }
        }

        Logger.logDebug(TAG, String.format("StatusCode:%d", downloader.getStatusCode()));

        callback.exec(retByte, status, downloader.getStatusCode());
    }

    @Override
    protected void onCancelled() {
        // The code 0 cannot be an HTTP status, so callers can tell a cancel from a server reply.
        super.onCancelled();
        // Cancelがかかった場合はNG帰す
        callback.exec(null, false, 0);
    }

    /** ネットワーク接続確認. */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Built before the network check so it exists even when the task is cancelled.
        downloader = new FileDownloader(this.readTimeout);

        if (!SmartIVRUtils.checkNetworkEnabled(this.context)) {
            // ネットワーク接続なし
            cancel(true);
        }
    }
}
