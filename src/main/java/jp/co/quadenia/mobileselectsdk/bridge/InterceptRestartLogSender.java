/*
 * Sends the cached intercept-restart log to the intercept_restart endpoint through CachedSendTask,
 * with a static flag that blocks overlapping sends. After a completed send the stored restart time
 * is reset to zero and a new InterceptRestartScheduler is constructed.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

/**
 * 中継再開ログの送信処理
 */
public class InterceptRestartLogSender extends CachedSendTask {

    // 送信先
    private static final String logUrl = (isProduction ? HostConfig.getSSLHostProd()
            : (isStaging ? HostConfig.getSSLHostStaging() : HostConfig.getSSLHostDevelopment())) + "/log/intercept_restart/";

    // 送信中フラグ
    private static boolean sendInProgress = false;

    /**
     * Declared protected, so only this package and subclasses can start the send; each call makes
     * a new task.
     */
    protected static void send() {
        // 送信処理
        new InterceptRestartLogSender().execute(logUrl);
    }

    /**
     * {@inheritDoc}
     * @return ログが存在する場合ファイルパス
     */
    @Override
    protected String getCachePath() {
        return RestartInterceptLog.getRestartInterceptLogJson();
    }

    @Override
    protected boolean shouldSkip() {
        return sendInProgress;
    }

    /**
     * {@inheritDoc}
     * @param sending true: 送信中, false: 送信完了
     */
    @Override
    protected boolean setProcessing(boolean sending) {
        sendInProgress = sending;
        return sending;
    }

    // 日付を初期化し、スケジューラを生成
    @Override
    protected void onSendComplete() {
        SdkPreferences.setNextRestartIntercept(0);
        new InterceptRestartScheduler();
    }
}
