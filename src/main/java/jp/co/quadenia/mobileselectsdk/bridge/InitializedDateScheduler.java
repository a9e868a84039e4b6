/*
 * Schedules the alarm that broadcasts the initialized-date log intent, taking its base time from
 * SdkPreferences and saving each scheduled Calendar back there. The static instance remembers the
 * scheduler last passed to onBound so cancelScheduler can cancel its alarm. It is enabled only
 * while the initialized-date log file exists.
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
 * 初回起動日時の送信スケジューラ
 */
public class InitializedDateScheduler extends LogScheduler {

    private static final String tag = InitializedDateScheduler.class.getSimpleName();
    private static InitializedDateScheduler instance = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onBound(AlarmScheduler instance) {
        // Cancel first, then store: the previously bound scheduler's alarm is dropped before the
        // new one replaces it, and a non-InitializedDateScheduler argument makes the cast throw
        // ClassCastException.
        InitializedDateScheduler.cancelScheduler();
        InitializedDateScheduler.instance = (InitializedDateScheduler) instance;
    }

    /**
     * キャンセル処理.
     */
    public static void cancelScheduler() {
        // instanceof is false for null, so nothing happens before the first bind.
        if (!(instance instanceof InitializedDateScheduler)) {
            return;
        }

        instance.cancelAlarm();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Calendar getBaseTime() {
        return SdkPreferences.getCalenderNextSendInitializedDate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PendingIntent getPendingIntent(){
        Context context = getContext();
        // A null context gives no intent and the method returns null.
        if (!(context instanceof Context)) {
            return null;
        }

        Intent intent = IntentReceiver.createInitializedDateLogIntent(context);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScheduleFailed() {
        SdkPreferences.setNextSendInitializedDate(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScheduled(Calendar calender) {
        SdkPreferences.setCalenderNextSendInitializedDate(calender);
        // The log prefix comes from tag, unlike the fixed prefixes used by the other schedulers.
        Logger.logDebug(tag, tag + ".setNextPref(): " + DateUtils.getDateStringFromLong(calender.getTimeInMillis()));
    }

    /**
     * {@inheritDoc}
     * @return ファイルが存在する場合true
     */
    @Override
    protected boolean isEnabled() {
        return FileResources.isFileExists(getLogJson());
    }

    protected String getLogJson() {
        return InitializedDateLog.getInitializedDateLogJson();
    }
}
