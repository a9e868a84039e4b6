/*
 * A LogScheduler that schedules the stop-intercept-log broadcast and is enabled only while the
 * stop-intercept-log file exists. The next fire time is stored in SdkPreferences on success and
 * reset to 0 on failure. The last bound scheduler is kept in a static field so cancelScheduler can
 * stop its alarm.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import jp.co.quadenia.mobileselectsdk.network.AlarmScheduler;
import jp.co.quadenia.mobileselectsdk.network.DateUtils;
import jp.co.quadenia.mobileselectsdk.network.Logger;

public class StopInterceptScheduler extends LogScheduler {
    private static final String TAG = StopInterceptScheduler.class.getSimpleName();
    private static StopInterceptScheduler instance;

    public static void cancelScheduler() {
        if (!(instance instanceof StopInterceptScheduler)) {
            return;
        }
        instance.cancelAlarm();
    }

    @Override
    protected void onBound(AlarmScheduler alarmScheduler) {
        // Cancels the previously bound scheduler's alarm before the static field drops the
        // reference to it.
        cancelScheduler();
        instance = (StopInterceptScheduler) alarmScheduler;
    }

    @Override
    protected void onScheduleFailed() {
        SdkPreferences.setNextStopIntercept(0L);
    }

    @Override
    protected Calendar getBaseTime() {
        return SdkPreferences.getNextStopInterceptCalendar();
    }

    @Override
    protected PendingIntent getPendingIntent() {
        Context context = getContext();
        // Without a context no PendingIntent can be built, so null is returned.
        if (!(context instanceof Context)) {
            return null;
        }
        Intent intent = IntentReceiver.createStopInterceptLogIntent(context);
        // Request code 0 and the same explicit intent are used every time, so repeated calls refer
        // to the same broadcast PendingIntent.
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
    }

    @Override
    protected void onScheduled(Calendar calendar) {
        SdkPreferences.setNextStopInterceptCalendar(calendar);
        Logger.logDebug(TAG, "MSSchedulerStopInterceptLog.setNextPref(): " + DateUtils.getDateStringFromLong(calendar.getTimeInMillis()));
    }

    @Override
    protected boolean isEnabled() {
        return FileResources.isFileExists(getScheduleFilePath());
    }

    protected String getScheduleFilePath() {
        return StopInterceptLog.getStopInterceptLogJson();
    }
}
