/*
 * Compares the server's version text with the locally stored version of one resource and starts a
 * ZIP download through ResourceDownloader only when the server's number is higher. The same
 * listener is passed on, so it receives the final result of either the check or the download.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.content.Context;

import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * リソースバージョンチェックのダウンロード後処理クラス
 * バージョンチェックに成功した場合、必要に応じて圧縮ファイルをダウンロードする。
 * 
 */
public class ResourceVersionChecker implements DownloadCallback {

	private static final String TAG = ResourceVersionChecker.class.getSimpleName();

	private Context context;
	private PostExecCallback listener;
	private String baseDir;
	private String resourceName;
	private int readTimeout;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param listener
	 * @param baseDir
	 * @param resourceName
	 * @param readTimeout
	 */
	public ResourceVersionChecker(Context context, PostExecCallback listener,
			String baseDir, String resourceName, int readTimeout) {
		this.context = context;
		this.listener = listener;
		this.baseDir = baseDir;
		this.resourceName = resourceName;
		this.readTimeout = readTimeout;
	}

	@Override
	public void exec(byte[] fileByte, boolean result, int statusCode) {
		// 現在のバージョンを取得
		String fileDir = baseDir + "/download/" + resourceName + "/";
		String curVersionStr = SmartIVRUtils.getLocalVersion(fileDir);
		// サーバーのバージョンを取得
		String newVersionStr = "";
		try {
			// A null body makes this throw; the version text then stays empty and fails to parse
			// below.
			newVersionStr = new String(fileByte, "UTF-8");
		} catch (Exception e) {
		}
		long curVersion = 0;
		try {
			// Unparsable or missing versions fall back to 0; for example local "12" and server
			// "15" give 12 < 15 and trigger a download.
			curVersion = Long.parseLong(curVersionStr);
		} catch (Exception e) {
		}
		long newVersion = 0;
		try {
			newVersion = Long.parseLong(newVersionStr);
		} catch (Exception e) {
		}
		// サーバーからバージョンが取得できなかった場合か、取得したバージョンが現在のものより新しくない際はファイルダウンロードを行わない
		if (!result) {
			Logger.logDebug(TAG, "is_not_succeeded");
			// With no listener nothing is reported, and the method ends without trying a download.
			if (listener != null) {
				listener.postExec(false, statusCode);
				return;
			}
		} else if ((curVersion < newVersion) && (newVersion > 0)) {
			Logger.logDebug(TAG, "download_resource");
			// 新バージョンがあれば、ファイルダウンロード
			String packageName = context.getPackageName();
			if (!SmartIVRUtils.downloadAsync(context, SmartIvrConfig.dataUrl
					+ packageName + SmartIvrConfig.resourcePathPrefix + resourceName
					+ SmartIvrConfig.zipExtension, new ResourceDownloader(context,
							listener, baseDir, resourceName, newVersionStr), readTimeout)) {
				// 失敗の場合はリスナーに失敗を返す
				if (listener != null) {
					listener.postExec(false, statusCode);
				}
			}
		} else {
			// Equal or older server versions, and replies that do not parse, are reported as
			// success without downloading.
			Logger.logDebug(TAG, "latest_version");
			if (listener != null) {
				listener.postExec(true, statusCode);
			}
		}
	}
}
