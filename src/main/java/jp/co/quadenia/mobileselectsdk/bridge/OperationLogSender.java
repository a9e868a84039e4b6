/*
 * Sends the operation log to the operation endpoint through CachedSendTask, first writing the log
 * to its JSON file so the loaded cache reflects that write. A static flag blocks overlapping
 * sends. Both a completed send and setReservation reset the next operation time to zero and
 * construct an OperationScheduler.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

/**
 * 操作ログの送信処理
 */
public class OperationLogSender extends CachedSendTask {

    // 操作ログの送信先URI
    private static final String logUrl = (isProduction ? HostConfig.getSSLHostProd()
            : (isStaging ? HostConfig.getSSLHostStaging() : HostConfig.getSSLHostDevelopment())) + "/log/operation/";
    private static boolean sendInProgress = false;

    /**
     * 操作ログ送信のURI
     * @return 操作ログ送信のURI
     */
    public static String getOperationLogUri() {
        return logUrl;
    }

    public static void send() {
        // 送信処理
        new OperationLogSender().execute(logUrl);
    }

    /**
     * Runs the same two steps as onSendComplete without starting a send.
     */
    public static void setReservation() {
        SdkPreferences.setNextOperation(0);
        new OperationScheduler();
    }

    /**
     * {@inheritDoc}
     * @return ログが存在する場合ファイルパス
     */
    @Override
    protected String getCachePath() {
        return OperationLog.getOperationLogJson();
    }

    /**
     * ログを書き出してから読み込む
     */
    @Override
    protected boolean loadCachedData() {
        // ログをファイルに書き出す
        new OperationLog().writeJson();

        // The base load runs only after writeJson, so swapping these steps would read the file
        // before it is rewritten.
        return super.loadCachedData();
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
        SdkPreferences.setNextOperation(0);
        new OperationScheduler();
    }
}
