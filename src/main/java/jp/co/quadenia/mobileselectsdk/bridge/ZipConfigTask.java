/*
 * Downloads the settings as a zip (extension=zip) into a local file named after the settings JSON
 * but ending in .zip. It then unpacks the entry named after the last path segment of the config
 * URL into the settings JSON file and passes the outcome to ConfigDownloadTask's post-execute
 * logic.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import jp.co.quadenia.mobileselectsdk.network.FileUtils;
import jp.co.quadenia.mobileselectsdk.network.HttpTransport;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * ZIP設定ファイル用
 */
public class ZipConfigTask extends ConfigDownloadTask {
    static final String zipTag = ZipConfigTask.class.getSimpleName();
    static final String zipFileName = FileUtils.removeExtension(SettingsLoader.getMSSettingJson()) + ".zip";
    /**
     * Set once from getURI when the class loads. For example,
     * …/data/<package>/intercept_config.json gives intercept_config.json. If any exception occurs,
     * the value stays empty.
     */
    static final String remoteFileName;
    static {
        // URI末尾のファイル名
        String temp = "";
        try {
            String url = getURI();
            int offset = url.lastIndexOf("/") + 1;
            temp = url.substring(offset);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        remoteFileName = temp;
    }

    protected static void download() {
        /* 通信処理 */
        showDownloadingNotification();
        String url = getURI();
        ZipConfigTask task = new ZipConfigTask();
        Logger.logDebug(zipTag, url);
        task.execute(new String[]{zipFileName, url, HttpTransport.getDataParam(), "extension=zip"});
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.logDebug(zipTag, String.format("onPostExecute(%b)", (result instanceof Boolean && result)));

        if (result instanceof Boolean && result) {
            // A failed extraction turns a successful download into a failure, so the parent
            // reschedules instead of storing an update time.
            result = extractSettingsFile();
        }

        super.onPostExecute(result);
    }

    boolean extractSettingsFile() {
        String filename = SettingsLoader.getMSSettingJson();
        // ZIPファイルをexpandする
        boolean isSuccess = FileResources.unzipFile(zipFileName, remoteFileName, filename);
        if (isSuccess) {
            // 削除エラーは無視
            FileResources.deleteFile(zipFileName);
            // 展開＆更新成功
        } else {
            // 展開失敗
            // ファイルをリネーム
            isSuccess = FileResources.renameFile(zipFileName, filename);
        }
        return isSuccess;
    }
}
