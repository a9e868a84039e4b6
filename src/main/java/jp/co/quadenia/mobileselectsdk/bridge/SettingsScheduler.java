/*
 * Schedules the alarm that broadcasts the download-settings intent, keeping the next download time
 * in SdkPreferences. It counts as enabled only while the settings JSON file exists. The static
 * instance holds the scheduler last given to onBound so cancelScheduler can cancel its alarm.
 * startSettingsDownload resets the stored time to zero, constructs a new scheduler, then resets
 * ConfigDownloadTask's state, in that order.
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
 * 設定ファイルダウンロードのスケジューラ.
 */
public class SettingsScheduler extends LogScheduler {

    private static final String tag = SettingsScheduler.class.getSimpleName();
    private static SettingsScheduler instance = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onBound(AlarmScheduler instance) {
        // The previously bound scheduler's alarm is cancelled before replacement; a
        // non-SettingsScheduler argument makes the cast throw ClassCastException.
        SettingsScheduler.cancelScheduler();
        SettingsScheduler.instance = (SettingsScheduler) instance;
    }

    /**
     * キャンセル処理.
     */
    public static void cancelScheduler() {
        // instanceof is false for null, so calling this before any bind does nothing.
        if (!(instance instanceof SettingsScheduler)) {
            return;
        }

        instance.cancelAlarm();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Calendar getBaseTime() {
        return SdkPreferences.getCalenderNextDownloadSettings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PendingIntent getPendingIntent(){
        Context context = getContext();
        // A null context yields null here, so no broadcast intent is created.
        if (!(context instanceof Context)) {
            return null;
        }

        Intent intent = IntentReceiver.createDownloadSettingsIntent(context);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScheduleFailed() {
        SdkPreferences.setNextDownloadSettings(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScheduled(Calendar calender) {
        SdkPreferences.setCalenderNextDownloadSettings(calender);
        Logger.logDebug(tag, tag + ".setNextPref(): " + DateUtils.getDateStringFromLong(calender.getTimeInMillis()));
    }

    /**
     * 新しい設定ダウンロード予約を追加登録する.
     */
    protected static void startSettingsDownload() {
        // 次回ダウンロード日時を初期化し、スケジューラを生成する
        SdkPreferences.setNextDownloadSettings(0);
        new SettingsScheduler();
        ConfigDownloadTask.resetState();
    }

    /**
     * {@inheritDoc}
     * @returns ファイルが存在する場合true
     */
    @Override
    protected boolean isEnabled() {
        return FileResources.isFileExists(getSettingsJson());
    }

    protected String getSettingsJson() {
        return SettingsLoader.getMSSettingJson();
    }
}
