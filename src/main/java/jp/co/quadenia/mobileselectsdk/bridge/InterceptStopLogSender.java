/*
 * Sends the cached intercept-stop log to the intercept_stop endpoint through CachedSendTask, with
 * a static flag that blocks overlapping sends. When a send completes, the stored stop time is
 * reset to zero and a new StopInterceptScheduler is constructed.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

/**
 * 中継停止ログの送信処理
 */
public class InterceptStopLogSender extends CachedSendTask {

    // 送信先
    private static final String logUrl = (isProduction ? HostConfig.getSSLHostProd()
            : (isStaging ? HostConfig.getSSLHostStaging() : HostConfig.getSSLHostDevelopment())) + "/log/intercept_stop/";

    // 送信中フラグ
    private static boolean sendInProgress = false;

    /**
     * Protected, so only this package and subclasses can call it; every call creates a fresh task
     * using logUrl.
     */
    protected static void send() {
        // 送信処理
        new InterceptStopLogSender().execute(logUrl);
    }

    /**
     * {@inheritDoc}
     * @return ログが存在する場合ファイルパス
     */
    @Override
    protected String getCachePath() {
        return StopInterceptLog.getStopInterceptLogJson();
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
        SdkPreferences.setNextStopIntercept(0);
        new StopInterceptScheduler();
    }
}
