/*
 * Receives a downloaded ZIP, installs it under baseDir/download/<resourceName> and reports the
 * outcome to the PostExecCallback. The archive is unpacked into a sibling folder whose name starts
 * with an underscore, and the version text is written there as "ver". The old folder is then
 * deleted and the new one renamed into its place.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;

import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * フォルダ圧縮ファイルのダウンロード後処理クラス
 * 
 */
public class ResourceDownloader implements DownloadCallback {

	private static final String TAG = ResourceDownloader.class.getSimpleName();
	private PostExecCallback listener;
	private String baseDir;
	private String resourceName;
	private String versionText;
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param callback
	 * @param baseDir
	 * @param resourceName
	 * @param versionText
	 */
	public ResourceDownloader(Context context, PostExecCallback callback, String baseDir, String resourceName, String versionText) {
		listener = callback;
		this.baseDir = baseDir;
		this.resourceName = resourceName;
		this.versionText = versionText;
	}

	@Override
	public void exec(byte[] fileByte, boolean result, int statusCode) {
		boolean ret = false;
		// ダウンロードに成功した場合のみ展開する
		if (fileByte != null && result) {
			Logger.logDebug(TAG, "download_resource_succeeded");
			String fileDir = baseDir + "/download/" + resourceName;
			String tempDir = baseDir + "/download/_" + resourceName;
			// ZIPを一時領域に解凍
			InputStream in = new ByteArrayInputStream(fileByte);
			try {
				// 元があったら消す
				File dir = new File(tempDir);
				// Emptying the temporary folder first keeps files left by an earlier attempt out
				// of the new install.
				SmartIVRUtils.delete(dir);
				SmartIVRUtils.copy2Local(in, tempDir);
				FileWriter fw = new FileWriter(tempDir + "/ver");
				fw.write(versionText);
				fw.close();
				// 元があったら消す
				dir = new File(fileDir);
				SmartIVRUtils.delete(dir);
				// 一時領域のフォルダを元の名前に変更
				dir = new File(tempDir);
				if (dir.exists()) {
					dir.renameTo(new File(fileDir));
				}
				ret = true;
			} catch (Exception e) {
				Logger.logError(TAG, e.toString());
				ret = false;
			}
		}
		// The listener is told the result in every case, with the download's status code passed
		// through unchanged.
		if (listener != null) {
			listener.postExec(ret, statusCode);
		}
	}
}
