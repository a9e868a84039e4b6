/*
 * Sends the cached first-intercept log to the first_intercept endpoint through CachedSendTask,
 * with a static flag that blocks overlapping sends. After a completed send it resets the stored
 * next-send time to zero and constructs a new FirstInterceptScheduler.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

/**
 * 初回DL時間の送信
 */
public class FirstInterceptLogSender extends CachedSendTask {

    // 送信先
    private static final String logUrl = (isProduction ? HostConfig.getSSLHostProd()
            : (isStaging ? HostConfig.getSSLHostStaging() : HostConfig.getSSLHostDevelopment())) + "/log/first_intercept/";

    // 送信中フラグ
    private static boolean sendInProgress = false;

    /**
     * logUrl is built once at class load: production wins over staging, and the development host
     * is used when neither flag is set.
     */
    public static void send() {
        // 送信処理
        new FirstInterceptLogSender().execute(logUrl);
    }

    /**
     * {@inheritDoc}
     * @return 初回DL時間キャッシュのファイルパス
     */
    @Override
    protected String getCachePath() {
        return FirstInterceptLog.getFirstInterceptLogJson();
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
        SdkPreferences.setNextSendFirstIntercept(0);
        new FirstInterceptScheduler();
    }
}
