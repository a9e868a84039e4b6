/*
 * Sends the cached first-boot log to the first_boot endpoint through CachedSendTask, with a
 * class-wide flag that blocks overlapping sends. When a send completes, the stored next-send time
 * is reset to zero and a new FirstBootScheduler is constructed.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

/**
 * 初回起動ログを送信するタスク
 */
public class FirstBootLogSender extends CachedSendTask {

    // 送信先
    protected static final String logUrl = (isProduction ? HostConfig.getSSLHostProd()
            : (isStaging ? HostConfig.getSSLHostStaging() : HostConfig.getSSLHostDevelopment())) + "/log/first_boot/";

    // 送信中フラグ
    private static boolean sendInProgress = false;

    /**
     * Each call builds a fresh task, so the only guard against overlapping sends is shouldSkip.
     */
    public static void send() {
        // 送信処理
        new FirstBootLogSender().execute(logUrl);
    }

    /**
     * {@inheritDoc}
     * @return 初回ログキャッシュのファイルパス
     */
    @Override
    protected String getCachePath() {
        return FirstBootLog.getFirstBootLogJson();
    }

    @Override
    protected boolean shouldSkip() {
        return sendInProgress;
    }

    /**
     * {@inheritDoc}
     * @param sending 送信中の場合true
     */
    @Override
    protected boolean setProcessing(boolean sending) {
        // The flag is static, so every FirstBootLogSender instance shares it; the method returns
        // its argument unchanged.
        sendInProgress = sending;
        return sending;
    }

    // 日付を初期化し、スケジューラを生成
    @Override
    protected void onSendComplete() {
        SdkPreferences.setNextSendFirstBootNCI(0);
        new FirstBootScheduler();
    }
}
