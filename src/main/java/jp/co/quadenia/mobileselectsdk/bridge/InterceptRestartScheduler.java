/*
 * Schedules the alarm that broadcasts the restart-intercept log intent, reading the next restart
 * Calendar from SdkPreferences as its base time and saving each scheduled time back there. The
 * static instance keeps the scheduler last passed to onBound so cancelScheduler can cancel its
 * alarm. It is enabled only while the restart-intercept log file exists.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import jp.co.quadenia.mobileselectsdk.network.AlarmScheduler;
import jp.co.quadenia.mobileselectsdk.network.DateUtils;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * 中継再開ログの送信スケジューラ
 */
public class InterceptRestartScheduler extends LogScheduler {

    private static final String tag = InterceptRestartScheduler.class.getSimpleName();
    private static InterceptRestartScheduler instance = null;

    /**
     * キャンセル処理
     */
    public static void cancelScheduler() {
        // instanceof is false for null, so calling this before any bind simply returns.
        if (!(instance instanceof InterceptRestartScheduler)) {
            return;
        }

        instance.cancelAlarm();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onBound(AlarmScheduler instance) {
        // The previous scheduler's alarm is cancelled before the field is replaced; a
        // non-InterceptRestartScheduler argument makes the cast throw ClassCastException.
        InterceptRestartScheduler.cancelScheduler();
        InterceptRestartScheduler.instance = (InterceptRestartScheduler) instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Calendar getBaseTime() {
        // This is the Calendar written by onScheduled; onScheduleFailed resets the stored restart
        // time to zero.
        return SdkPreferences.getNextRestartInterceptCalendar();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PendingIntent getPendingIntent(){
        Context context = getContext();
        // Null check: with no context the method returns null and builds no intent.
        if (!(context instanceof Context)) {
            return null;
        }

        Intent intent = IntentReceiver.createRestartInterceptLogIntent(context);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScheduleFailed() {
        SdkPreferences.setNextRestartIntercept(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScheduled(Calendar calender) {
        SdkPreferences.setNextRestartInterceptCalendar(calender);
        Logger.logDebug(tag, "MSSchedulerRestartInterceptLog.setNextPref(): " + DateUtils.getDateStringFromLong(calender.getTimeInMillis()));
    }

    /**
     * {@inheritDoc}
     * @return ファイルが存在する場合、true
     */
    @Override
    protected boolean isEnabled() {
        return FileResources.isFileExists(getLogJson());
    }

    protected String getLogJson() {
        return RestartInterceptLog.getRestartInterceptLogJson();
    }
}
