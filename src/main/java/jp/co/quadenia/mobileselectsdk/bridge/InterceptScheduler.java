/*
 * Schedules the alarm that broadcasts the intercept log intent, with its base time read from
 * SdkPreferences and each scheduled Calendar stored back there. The static instance holds the
 * scheduler last handed to onBound so cancelScheduler can cancel its alarm. It is enabled only
 * while the intercept log file exists.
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
 * DL時間の送信スケジューラ
 */
public class InterceptScheduler extends LogScheduler {

    private static final String tag = InterceptScheduler.class.getSimpleName();
    private static InterceptScheduler instance = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onBound(AlarmScheduler instance) {
        // Cancels the earlier scheduler's alarm, then keeps the new one; the argument must be an
        // InterceptScheduler, or the cast throws ClassCastException.
        InterceptScheduler.cancelScheduler();
        InterceptScheduler.instance = (InterceptScheduler) instance;
    }

    /**
     * キャンセル処理.
     */
    public static void cancelScheduler() {
        // Because instanceof is false for null, this is a no-op before the first bind.
        if (!(instance instanceof InterceptScheduler)) {
            return;
        }

        instance.cancelAlarm();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Calendar getBaseTime() {
        return SdkPreferences.getCalenderNextSendIntercept();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PendingIntent getPendingIntent(){
        Context context = getContext();
        // A null context makes the method return null instead of building an intent.
        if (!(context instanceof Context)) {
            return null;
        }

        Intent intent = IntentReceiver.createInterceptLogIntent(context);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScheduleFailed() {
        SdkPreferences.setNextSendIntercept(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScheduled(Calendar calender) {
        SdkPreferences.setCalenderNextSendIntercept(calender);
        Logger.logDebug(tag, "MSSchedulerInterceptLog.setNextPref(): " + DateUtils.getDateStringFromLong(calender.getTimeInMillis()));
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
        return InterceptLog.getInterceptLogJson();
    }
}
