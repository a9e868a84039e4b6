/*
 * Sends the cached initialized-date log using the inherited logUrl, so it posts to the same
 * first_boot endpoint as FirstBootLogSender. Its own static sendInProgress hides the parent's, so
 * the two senders keep separate in-progress flags; a completed send resets the initialized-date
 * time and constructs an InitializedDateScheduler.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

/**
 * 初回起動日時の送信
 */
public class InitializedDateLogSender extends FirstBootLogSender {

    // 送信中フラグ
    private static boolean sendInProgress = false;

    public static void send() {
        // 送信処理
        new InitializedDateLogSender().execute(logUrl);
    }

    /**
     * {@inheritDoc}
     * @return 初回起動日時キャッシュのファイルパス
     */
    @Override
    protected String getCachePath() {
        return InitializedDateLog.getInitializedDateLogJson();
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
        SdkPreferences.setNextSendInitializedDate(0);
        new InitializedDateScheduler();
    }
}
