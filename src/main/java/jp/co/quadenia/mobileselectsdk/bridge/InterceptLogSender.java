/*
 * Sends the cached intercept log to the intercept endpoint through CachedSendTask, skipping a send
 * while the static in-progress flag is set. A completed send resets the stored next-send time to
 * zero and constructs a new InterceptScheduler.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

/**
 * DL時間の送信
 */
public class InterceptLogSender extends CachedSendTask {

    // 送信先
    private static final String logUrl = (isProduction ? HostConfig.getSSLHostProd()
            : (isStaging ? HostConfig.getSSLHostStaging() : HostConfig.getSSLHostDevelopment())) + "/log/intercept/";

    // 送信中フラグ
    private static boolean sendInProgress = false;

    public static void send() {
        // 送信処理
        new InterceptLogSender().execute(logUrl);
    }

    /**
     * {@inheritDoc}
     * @return DL時間のキャッシュファイルパス
     */
    @Override
    protected String getCachePath() {
        return InterceptLog.getInterceptLogJson();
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
        // Static, so the flag is shared across all InterceptLogSender instances; the argument is
        // returned unchanged.
        sendInProgress = sending;
        return sending;
    }

    // 日付を初期化し、スケジューラを生成
    @Override
    protected void onSendComplete() {
        SdkPreferences.setNextSendIntercept(0);
        new InterceptScheduler();
    }
}
