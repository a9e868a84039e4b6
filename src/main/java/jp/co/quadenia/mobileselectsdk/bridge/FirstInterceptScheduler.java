/*
 * Schedules the alarm that broadcasts the first-intercept log intent, using the next-send Calendar
 * kept in SdkPreferences as its base time and writing each newly scheduled time back there. The
 * static instance holds the scheduler last given to onBound so cancelScheduler can reach its
 * alarm. It is enabled only while the first-intercept log file exists.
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
 * 初回DL時間の送信スケジューラ
 */
public class FirstInterceptScheduler extends LogScheduler {

    private static final String tag = FirstInterceptScheduler.class.getSimpleName();
    private static FirstInterceptScheduler instance = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onBound(AlarmScheduler instance) {
        // The old scheduler's alarm is cancelled before the field is overwritten; passing anything
        // but a FirstInterceptScheduler makes the cast throw ClassCastException.
        FirstInterceptScheduler.cancelScheduler();
        FirstInterceptScheduler.instance = (FirstInterceptScheduler) instance;
    }

    /**
     * キャンセル処理.
     */
    public static void cancelScheduler() {
        // Also covers null, since instanceof is false for null, so calling this before any bind
        // does nothing.
        if (!(instance instanceof FirstInterceptScheduler)) {
            return;
        }

        instance.cancelAlarm();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Calendar getBaseTime() {
        // This is the Calendar persisted by onScheduled; onScheduleFailed instead resets the
        // stored value to zero.
        return SdkPreferences.getCalenderNextSendFirstIntercept();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PendingIntent getPendingIntent(){
        Context context = getContext();
        // Null check on the context; without one the method returns null and no broadcast intent
        // is created.
        if (!(context instanceof Context)) {
            return null;
        }

        Intent intent = IntentReceiver.createFirstInterceptLogIntent(context);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScheduleFailed() {
        SdkPreferences.setNextSendFirstIntercept(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScheduled(Calendar calender) {
        SdkPreferences.setCalenderNextSendFirstIntercept(calender);
        Logger.logDebug(tag, "MSSchedulerFirstInterceptLog.setNextPref(): " + DateUtils.getDateStringFromLong(calender.getTimeInMillis()));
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
        return FirstInterceptLog.getFirstInterceptLogJson();
    }
}
