/*
 * Schedules the alarm that broadcasts the operation log intent, taking its base time from the
 * next-operation Calendar in SdkPreferences and saving each scheduled time back there. The static
 * instance keeps the scheduler last passed to onBound so cancelScheduler can cancel its alarm. It
 * is enabled only while the operation log file exists.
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
 * 操作ログの送信スケジューラ
 */
public class OperationScheduler extends LogScheduler {

    private static final String tag = OperationScheduler.class.getSimpleName();
    private static OperationScheduler instance = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onBound(AlarmScheduler instance) {
        // Cancels the prior scheduler's alarm before storing the new one; an argument that is not
        // an OperationScheduler makes the cast throw ClassCastException.
        OperationScheduler.cancelScheduler();
        OperationScheduler.instance = (OperationScheduler) instance;
    }

    /**
     * キャンセル処理.
     */
    public static void cancelScheduler() {
        // instanceof is false for null, so this returns before any scheduler is bound.
        if (!(instance instanceof OperationScheduler)) {
            return;
        }

        instance.cancelAlarm();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Calendar getBaseTime() {
        return SdkPreferences.getNextOperationCalendar();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PendingIntent getPendingIntent(){
        Context context = getContext();
        // Null check: with no context, null is returned and no intent is built.
        if (!(context instanceof Context)) {
            return null;
        }

        Intent intent = IntentReceiver.createOperationLogIntent(context);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScheduleFailed() {
        SdkPreferences.setNextOperation(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScheduled(Calendar calender) {
        SdkPreferences.setNextOperationCalendar(calender);
        Logger.logDebug(tag, "MSSchedulerOperationLog.setNextPref(): " + DateUtils.getDateStringFromLong(calender.getTimeInMillis()));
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
        return OperationLog.getOperationLogJson();
    }
}
