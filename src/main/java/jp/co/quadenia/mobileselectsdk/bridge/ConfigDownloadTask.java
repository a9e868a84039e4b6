/*
 * Runs the settings download chain on the NetworkTask base. download() returns at once if a config
 * or NCI task is busy; otherwise it shows a start notification and starts a version check, and the
 * subclasses may go on to a zip download. One static runningTask slot is claimed in onPreExecute,
 * so a second instance of the same class cancels itself while the first is running. On success,
 * onPostExecute builds a settings instance, starts the NCI signed-config download and the IVR
 * resource update, and stores the last-update time. On failure or outside cancellation it
 * reschedules the download, and both paths notify the bridge afterwards.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.content.Context;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * 設定ファイル用
 */
public class ConfigDownloadTask extends NetworkTask {
    /**
     * The host is chosen once when the class loads: production if isProduction, else staging if
     * isStaging, else development. getURI fills %s with the app package name, so the package
     * com.example.app gives <host>/data/com.example.app/intercept_config.json.
     */
    protected static final String configUrlFormat = (isProduction ? HostConfig.getSSLHostProd() : (isStaging ? HostConfig.getSSLHostStaging() : HostConfig.getSSLHostDevelopment())) + "/data/%s/intercept_config.json";
    static final String logTag = ConfigDownloadTask.class.getSimpleName();

    /**
     * Shared by every subclass, it holds the last instance that claimed the slot in onPreExecute.
     * It is not cleared after completion, which is why isTaskRunning also checks that the status
     * is RUNNING.
     */
    private static ConfigDownloadTask runningTask = null;
    /**
     * Set when onPreExecute cancelled this instance as a duplicate, so that onCancelled skips
     * rescheduling and notifying.
     */
    private boolean cancelRequested = false;

    private static boolean showNotification(int icon, String title) {
        return true;
    }

    protected static void fallbackToZipDownload() {
        startZipDownload();
    }

    private static void startVersionCheck() {
        VersionCheckTask.download();
    }

    private static void startZipDownload() {
        ZipConfigTask.download();
    }

    /**
     * When a settings or NCI config task is busy, this returns without any notification. Otherwise
     * the start notification comes before the version check, and the version check decides between
     * a version-only reply and the zip fallback.
     */
    protected static void download() {
        /* 実行中なら処理しない */
        if (isDownloadBusy()) {
            return;
        }

        showStartNotification();
        startVersionCheck();
    }

    protected static boolean isDownloadBusy() {
        return isTaskRunning() || NciConfigTask.isRunning();
    }

    protected static boolean isTaskRunning() {
        return runningTask != null && runningTask.getStatus() == Status.RUNNING;
    }

    protected static void resetState() {
    }

    /**
     * 通信先URIを取得する
     */
    public static String getURI() {
        String packageName = QuadeNiaSDKFacade.getApplicationContext().getPackageName();
        return String.format(ConfigDownloadTask.configUrlFormat, packageName);
    }

    // ダウンロード中
    protected static boolean showDownloadingNotification() {
        return showNotification(android.R.drawable.stat_sys_download, "mssdk_notification_message_downloading");
    }

    // 設定ダウンロード完了
    protected static boolean showCompletedNotification() {
        Context context = QuadeNiaSDKFacade.getApplicationContext();
        if (context instanceof Context) {
            QuadeNiaSDKFacade.removeNotification(context, android.R.drawable.stat_sys_download);
        }
        return showNotification(
                 android.R.drawable.stat_sys_download_done,
                 "mssdk_notification_message_settings_download_completed");
    }

    // 設定ダウンロード開始
    protected static boolean showStartNotification() {
        return showNotification(
                android.R.drawable.stat_sys_download,
                "mssdk_notification_message_start_downloading_settings");
    }
    // バージョンチェック
    protected static boolean showVerifyingNotification() {
        return showNotification(
                android.R.drawable.stat_sys_download,
                "mssdk_notification_message_verifying_version");
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        Logger.logDebug(logTag, String.format("onPostExecute(%b)", (result instanceof Boolean && result)));

        if (result instanceof Boolean && result) {
            // The version compared below is read from a newly created settings instance, not from
            // MSBridge.getSettingsInstance().
            SettingsLoader settings = MSBridge.createSettingsInstance();
            QuadeNiaSDKFacade.downloadNCISignedConfig();
            QuadeNiaSDKFacade.updateSmartIVRResource();
            String version = settings.getVersion();
            long currentTimeMillis = System.currentTimeMillis();
            // The service-out version moves the stored update time forward by a fixed offset,
            // unregisters NCI and clears every notification.
            if (version.equals(SettingsLoader.SERVICE_OUT_VERSION)) {
                currentTimeMillis += 1094004736L;
                // NCIを登録解除
                QuadeNiaSDKFacade.unregisterNCI();
                // 通知を全て解除
                QuadeNiaSDKFacade.removeNotificationAll();
            }
            SdkPreferences.setLastUpdateSettings(currentTimeMillis);

        } else {
            /* 設定ダウンロードをスケジュールに載せる */
            SettingsScheduler.startSettingsDownload();
        }

        // Runs on both branches, so listeners are notified even when the download failed and was
        // rescheduled.
        MSBridge.notifySettingsDownloaded();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A duplicate cancelled in onPreExecute must not reschedule or notify, because the
        // instance that is already running does that in its own post-execute.
        if (this.cancelRequested) {
            Logger.logDebug(logTag, "onCancelled(): cancel concurrency");
            return;
        }
        Logger.logDebug(logTag, "onCancelled()");
        SettingsScheduler.startSettingsDownload();
        MSBridge.notifySettingsDownloaded();
    }

    @Override
    protected void onPreExecute() {
         /* 多重起動抑止: 起動中のインスタンスがあったらスルー */
        if (runningTask != null) {
            Logger.logDebug(logTag, String.format("class name: %s(%s), status: %s", runningTask.getClass().getSimpleName(), getClass().getSimpleName(), runningTask.getStatus().toString()));
            // Only a running task of exactly the same class blocks. A running task of a different
            // subclass does not, so the version check can start the zip download from its own
            // onPostExecute.
            if (runningTask.getClass().equals(getClass()) && isTaskRunning()) {
                //実行中かつ同じクラスにだったら、キャンセルを依頼して抜ける。
                this.cancelRequested = cancel(true);
                return;
            }
        }
        // Claim the shared slot before the base pre-execute step runs.
        runningTask = this;

        super.onPreExecute();
    }
}
