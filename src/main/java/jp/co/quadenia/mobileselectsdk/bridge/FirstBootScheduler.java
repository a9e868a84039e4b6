/*
 * Schedules the alarm that broadcasts the first-boot log intent, reading the base time from
 * SdkPreferences and storing the chosen time there. The static instance keeps the scheduler last
 * passed to onBound, so cancelScheduler can cancel its alarm from a static context. The scheduler
 * counts as enabled only while the first-boot log file exists.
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
 * 初回起動ログの送信スケジューラ
 */
public class FirstBootScheduler extends LogScheduler {

    private static final String tag = FirstBootScheduler.class.getSimpleName();
    private static FirstBootScheduler instance = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onBound(AlarmScheduler instance) {
        // Cancels the alarm of the previously stored scheduler before replacing it; the argument
        // must be a FirstBootScheduler, or the cast throws ClassCastException.
        FirstBootScheduler.cancelScheduler();
        FirstBootScheduler.instance = (FirstBootScheduler) instance;
    }

    /**
     * キャンセル処理.
     */
    public static void cancelScheduler() {
        // instanceof is false for null, so this returns quietly when no scheduler has been bound
        // yet.
        if (!(instance instanceof FirstBootScheduler)) {
            return;
        }

        instance.cancelAlarm();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Calendar getBaseTime() {
        return SdkPreferences.getCalenderNextSendFirstBootNCI();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PendingIntent getPendingIntent(){
        Context context = getContext();
        // Works as a null check: with no context no intent can be built, so null is returned
        // instead.
        if (!(context instanceof Context)) {
            return null;
        }

        Intent intent = IntentReceiver.createFirstBootLogIntent(context);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScheduleFailed() {
        SdkPreferences.setNextSendFirstBootNCI(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScheduled(Calendar calender) {
        SdkPreferences.setCalenderNextSendFirstBootNCI(calender);
        Logger.logDebug(tag, "MSSchedulerFirstBootLog.setNextPref(): " + DateUtils.getDateStringFromLong(calender.getTimeInMillis()));
    }

    /**
     * {@inheritDoc}
     * @returns ファイルが存在する場合true
     */
    @Override
    protected boolean isEnabled() {
        return FileResources.isFileExists(getLogJson());
    }

    protected String getLogJson() {
        return FirstBootLog.getFirstBootLogJson();
    }
}
