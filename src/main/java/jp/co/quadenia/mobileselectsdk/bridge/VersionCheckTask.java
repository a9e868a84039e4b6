/*
 * First step of the settings download: it requests the config URL with type=veronly into the
 * verSettings file and then inspects the body. A 14-digit version equal to the current settings
 * version ends the cycle: the update time is stored and the next download is scheduled. A JSON
 * body with a different version is saved as the settings file and passed to ConfigDownloadTask's
 * success path. Any other outcome, including a failed request, hands over to the zip download.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.HttpTransport;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * 設定バージョンチェック用
 */
public class VersionCheckTask extends ConfigDownloadTask {
    static final String versionTag = VersionCheckTask.class.getSimpleName();

    public static void download() {
        /* 通信処理 */
        ConfigDownloadTask.showVerifyingNotification();
        String url = VersionCheckTask.getURI();
        VersionCheckTask task = new VersionCheckTask();
        Logger.logDebug(versionTag, url);
        // The first argument names the local file that onPostExecute reads the reply from.
        task.execute(new String[]{"verSettings", url, HttpTransport.getDataParam(), "type=veronly"});
    }

    public static String getURI() {
        return ConfigDownloadTask.getURI();
    }

    /**
     * The parent's onPostExecute runs only on the JSON path, so the shared success handling
     * applies only when a full settings JSON arrived.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        Logger.logDebug(versionTag, String.format("onPostExecute(%b)", (result instanceof Boolean && result)));

        if (result instanceof Boolean && result) {
            String tmpVersion = FileResources.readFile("verSettings").trim();
            if (tmpVersion != null) {
                Logger.logDebug(versionTag, String.format("%s, %d, %b", tmpVersion, tmpVersion.length(), tmpVersion.matches("^[0-9]{14}$")));
                String version = MSBridge.getSettingsInstance().getVersion();
                // A reply of exactly 14 digits is a version-only answer; anything else is parsed
                // as JSON.
                if (tmpVersion.length() == 14 && tmpVersion.matches("^[0-9]{14}$")) {
                    // INFO: バージョン番号のみのレスポンス処理
                    Logger.logDebug(versionTag, String.format("latest: %s, current: %s, compare: %b", tmpVersion, version, (version.equals(tmpVersion))));
                    // Same version means nothing needs downloading. Because the parent handler is
                    // bypassed, this branch stores the time, schedules the next download and
                    // notifies listeners itself.
                    if (version.equals(tmpVersion)) {
                        long currentTimeMillis = System.currentTimeMillis();
                        if (version.equals(SettingsLoader.SERVICE_OUT_VERSION)) {
                            // The same fixed offset that ConfigDownloadTask applies for the
                            // service-out version.
                            currentTimeMillis += 1094004736L;
                            // NCIを登録解除
                            QuadeNiaSDKFacade.unregisterNCI();
                            // 通知を全て解除
                            QuadeNiaSDKFacade.removeNotificationAll();
                        }
                        SdkPreferences.setLastUpdateSettings(currentTimeMillis);
                        /* 設定ダウンロードをスケジュールに載せる */
                        SettingsScheduler.startSettingsDownload();
                        MSBridge.notifySettingsDownloaded();
                        return;
                    } else {
                        /* zip形式にて設定ファイルダウンロードを実施。 */
                        ConfigDownloadTask.fallbackToZipDownload();
                        return;
                    }
                } else {
                    // INFO: JSON形式のレスポンス処理
                    try {
                        JSONObject object = new JSONObject(tmpVersion);
                        String tempJsonVersion = SettingsLoader.getVersion(object);
                        if (tempJsonVersion != null && tempJsonVersion.length() > 0) {
                            // Only a non-empty version that differs from the current one is
                            // accepted. An equal version, a missing version or a parse error falls
                            // through to the zip download.
                            if (!version.equals(tempJsonVersion)) {
                                // jsonをそのまま設定ファイルとして保存
                                FileResources.writeFile(SettingsLoader.getMSSettingJson(), tmpVersion);
                                // 通常の処理に繋げる
                                super.onPostExecute(result);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        Logger.printStackTrace(e);
                    }
                    /* zip形式にて設定ファイルダウンロードを実施。 */
                    ConfigDownloadTask.fallbackToZipDownload();
                    return;
                }
            } else {
                /* zip形式にて設定ファイルダウンロードを実施。 */
                ConfigDownloadTask.fallbackToZipDownload();
                return;
            }
        } else {
            /* zip形式にて設定ファイルダウンロードを実施。 */
            ConfigDownloadTask.fallbackToZipDownload();
            return;
        }
    }
}
