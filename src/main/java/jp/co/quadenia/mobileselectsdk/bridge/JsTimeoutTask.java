/*
 * Runs a JavaScript timeout check: it posts a message to a Handler only if the time stored in
 * SdkPreferences still matches this task's time, then clears that stored time.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.os.Handler;

class JsTimeoutTask implements Runnable {
    /** 当タスクが対象とするタイムアウト時刻 */
    private final long scheduledTime;

    /** 停止処理の実行先 */
    private final Handler handler;

    /** ハンドル先で実行するメッセージID */
    private final int message;

    /**
     * Example: a task made with 5000 fires if the stored value is still 5000; if it was replaced
     * with 8000 or cleared to 0, the run does nothing.
     */
    JsTimeoutTask(long time, Handler handler, int message) {
        this.scheduledTime = time;
        this.handler = handler;
        this.message = message;
    }

    /**
     * タイムアウトの実行
     */
    @Override
    public void run() {
        // 保存プリファレンスにスケジュール時間があるか
        long scheduled = SdkPreferences.getJSTimeout();

        // 保存と時間が一致するときのみ、すなわち、自タスクがタイムアウトのタスクであるとき
        if (scheduled > 0 && scheduled == scheduledTime) {
            // タイムアウトメッセージを送る
            handler.sendEmptyMessage(message);

            // プリファレンスをクリアする
            SdkPreferences.clearJSTimeout();
        }
    }
}
