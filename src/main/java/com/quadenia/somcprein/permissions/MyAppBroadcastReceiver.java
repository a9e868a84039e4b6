/*
 * Decides when the app asks again for permissions. A one-shot wall-clock alarm, identified by an
 * explicit PERMISSIONS_TIMER intent, brings control back to onReceive. onReceive compares the
 * stored timer with now and either re-arms the alarm or sends FirstBootReceiver a settings-update
 * broadcast, and the same logic runs after boot. Before that, checkAppUpdate compares the stored
 * and installed version names and, on a change, may reset the notification flags. The stored timer
 * and flags live in PermissionPreferences, shared with RequestPermissionsActivity.
 */
package com.quadenia.somcprein.permissions;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadenia.somcprein.FirstBootReceiver;
import com.quadenia.somcprein.R;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.BuildVersion;
import jp.co.quadenia.mobileselectsdk.network.DateUtils;
import jp.co.quadenia.mobileselectsdk.network.Logger;

public class MyAppBroadcastReceiver extends BroadcastReceiver {
    static final String TAG = MyAppBroadcastReceiver.class.getSimpleName();

    /**
     * Built from the package name of this class plus ".intent.action.PERMISSIONS_TIMER";
     * buildTimerIntent and onReceive both compare against this string.
     */
    public static final String ACTION_PERMISSIONS_TIMER = MyAppBroadcastReceiver.class.getPackage().getName() + ".intent.action." + "PERMISSIONS_TIMER";

    /**
     * Returns an explicit intent aimed at this receiver for the timer action, and null for any
     * other action string.
     */
    private static Intent buildTimerIntent(Context context, String eventTiming) {
        Intent intent = null;

        if (eventTiming.equals(ACTION_PERMISSIONS_TIMER)) {
            intent = new Intent(context.getApplicationContext(), MyAppBroadcastReceiver.class);
            intent.setAction(eventTiming);
        }

        return intent;
    }

    /**
     * Arms a single alarm at the absolute time timer, in milliseconds since the epoch. It uses RTC
     * rather than RTC_WAKEUP, so a sleeping device is not woken and the alarm is delivered once
     * the device is next awake.
     */
    public static void setPermissionsTimer(Context context, long timer) {
        Logger.d(TAG, "setPermissionsTimer : start");

        // Newer platforms take the allow-while-idle path so the alarm may still fire while the
        // device is idle; the else branch uses plain set.
        if (BuildVersion.isLaterThanMarshmallow()) {
            setAlarmAllowWhileIdle(context, timer);
        } else {
            Context appContext = context.getApplicationContext();

            PendingIntent pIntent = getPermissionsPendingIntent(appContext);

            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            // Cancelling the equal PendingIntent first drops the alarm armed earlier, so a new
            // time replaces it rather than adding a second one.
            alarmManager.cancel(pIntent);
            alarmManager.set(AlarmManager.RTC, timer, pIntent);
        }

        Logger.d(MyAppBroadcastReceiver.TAG, String.format(
                "setPermissionsTimer : end : next permissions timer: %s", DateUtils.getDateStringFromLong(timer)));
    }

    /**
     * Clears the stored timer and the cancel flag through
     * RequestPermissionsActivity.clearPermissionState before telling FirstBootReceiver to update
     * settings; alarm travels as the UPDATE_SETTINGS_SOON extra.
     */
    public static void sendUpdateSettingsBroadcast(Context context, boolean alarm) {
        RequestPermissionsActivity.clearPermissionState(context);

        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), FirstBootReceiver.class);
        // Lets the broadcast reach the receiver even while the app is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("UPDATE_SETTINGS_SOON", alarm);
        context.sendBroadcast(intent);
    }

    /**
     * Same steps as the else branch of setPermissionsTimer, but setAndAllowWhileIdle is an API 23
     * call, hence the TargetApi annotation.
     */
    @TargetApi(23)
    static void setAlarmAllowWhileIdle(Context context, long timer) {
        Context appContext = context.getApplicationContext();

        PendingIntent pIntent = getPermissionsPendingIntent(appContext);

        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, timer, pIntent);
    }

    public static PendingIntent getPermissionsPendingIntent(Context context) {
        Intent intent = getTimerIntent(context);

        // Request code 0, no flags and the same explicit intent on each call give an equal
        // PendingIntent every time, so cancel and set act on one alarm.
        PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
        return pIntent;
    }

    public static Intent getTimerIntent(Context context) {
        Intent intent = buildTimerIntent(context, ACTION_PERMISSIONS_TIMER);
        return intent;
    }

    /**
     * Logs the SDK and PermissionPreferences values the entry points depend on, once at the end of
     * onReceive and onBrowsableLaunch.
     */
    private void printVariousFlags(Context context) {
        Logger.d(TAG, "printVariousFlags : start");
        Logger.d(TAG, "printVariousFlags : QuadeNiaSDK.isGrantedPermissions=" + QuadeNiaSDKFacade.isGrantedPermissions(context));
        Logger.d(TAG, "printVariousFlags : QuadeNiaSDK.getNotNotifyApplication=" + QuadeNiaSDKFacade.getNotNotifyApplication(context));
        Logger.d(TAG, "printVariousFlags : MyAppPreferences.getNotifyPermission=" + PermissionPreferences.isNotifyPermission(context));
        Logger.d(TAG, "printVariousFlags : MyAppPreferences.getCancelNotifyPermission=" + PermissionPreferences.isCancelNotifyPermission(context));
        Logger.d(TAG, "printVariousFlags : MyAppPreferences.getPermissionNotAccept=" + PermissionPreferences.isPermissionNotAccept(context));
        Logger.d(TAG, "printVariousFlags : MyAppPreferences.getPermissionNeverAskAgain=" + PermissionPreferences.isPermissionNeverAskAgain(context));
        Logger.d(TAG, "printVariousFlags \uff1aMyAppPreferences.getLastUpdatedVersionName=" + PermissionPreferences.getLastUpdatedVersionName(context));
        Logger.d(TAG, "printVariousFlags \uff1aMyAppPreferences.getLastUpdatedVersionCode=" + PermissionPreferences.getLastUpdatedVersionCode(context));
        Logger.d(TAG, "printVariousFlags : MyAppPreferences.getAppVersionName=" + PermissionPreferences.getAppVersionName(context));
        Logger.d(TAG, "printVariousFlags : MyAppPreferences.getDateStringPermissionsTimer=" + PermissionPreferences.getPermissionsTimerText(context));
        Logger.d(TAG, "printVariousFlags : MyAppPreferences.getRetryNotifyPermissionSpan=" + PermissionPreferences.getRetryNotifyPermissionSpan(context));
        Logger.d(TAG, "printVariousFlags : MyAppPreferences.getInitialNonNotificationPeriod=" + PermissionPreferences.getInitialNonNotificationPeriod(context));
        Logger.d(TAG, "printVariousFlags : end");
    }

    /**
     * Asks FirstBootReceiver for a settings update with UPDATE_SETTINGS_SOON false, after clearing
     * the stored timer and cancel flag.
     */
    public static void requestSettingsUpdate(Context context) {
        sendUpdateSettingsBroadcast(context, false);
    }

    /**
     * Called by BrowsableActivity when a browsable link arrives: checks for an app update, asks
     * FirstBootReceiver to update the settings, and re-arms the 30-day timer when permissions are
     * already granted.
     */
    public static void onBrowsableLaunch(Context context) {
        Context appContext = context.getApplicationContext();

        Logger.d(TAG, "onBrowsableLaunch : start");

        // A throwaway instance, never registered, used only to reach the instance methods
        // checkAppUpdate and printVariousFlags.
        MyAppBroadcastReceiver receiver = new MyAppBroadcastReceiver();
        receiver.checkAppUpdate(appContext);

        requestSettingsUpdate(appContext);
        if (QuadeNiaSDKFacade.isGrantedPermissions(appContext)) {
            RequestPermissionsActivity.scheduleMonthlyTimer(appContext);
        }

        receiver.printVariousFlags(appContext);
        Logger.d(TAG, "onBrowsableLaunch : end");
    }

    /**
     * Acts only when the stored and installed version names are both non-empty and differ; a null
     * or empty stored name, or a match, returns without change. Example: stored "1.0" and
     * installed "1.1" set the initial period base if it is unset, run execAppUpdate and store
     * "1.1", so the next call returns at the equals check.
     */
    void checkAppUpdate(Context context) {
        Logger.d(MyAppBroadcastReceiver.TAG, "checkAppUpdate : start");

        String latestVersionName = PermissionPreferences.getAppVersionName(context);
        String currentVersionName = AppPackageInfo.getVersionName(context);

        Logger.d(TAG, "checkAppUpdate : latestVersionName(MyAppPreferences.getAppVersionName)=" + latestVersionName);
        Logger.d(TAG, "checkAppUpdate : currentVersionName(MyAppPackageInfo.getVersionName)=" + currentVersionName);


        if (latestVersionName == null){
            return;
        }

        if (latestVersionName != null && latestVersionName.length() > 0 &&
                currentVersionName != null && currentVersionName.length() > 0) {
            if (latestVersionName.length() > 0) {
                if (latestVersionName.equals(currentVersionName)) {
                    return;
                }
            }

            // 初回の非通知期間の基準時刻が未設定なら現在時刻を設定する
            long initialPeriod = PermissionPreferences.getInitialNonNotificationPeriod(context);

            Logger.d(TAG, "checkAppUpdate: before : getDateStringInitialNonNotificationPeriod=" + PermissionPreferences.getInitialNonNotificationPeriodText(context));

            // Only a base of zero or less is replaced with now, so a base set earlier survives
            // later upgrades.
            if (initialPeriod <= 0) {
                PermissionPreferences.setInitialNonNotificationPeriod(context, System.currentTimeMillis());
            }

            Logger.d(TAG, "checkAppUpdate: after : getDateStringInitialNonNotificationPeriod=" + PermissionPreferences.getInitialNonNotificationPeriodText(context));

            execAppUpdate(context);
            // Storing the new name last makes the update handling run once per version change.
            PermissionPreferences.setAppVersionName(context, currentVersionName);
            Logger.d(TAG, "checkAppUpdate : end : latestVersionName = MyAppPackageInfo.getVersionName=" + AppPackageInfo.getVersionName(context));
        }
    }

    /**
     * Clears the app's notify-permission flag and the SDK's not-notify flag only when neither the
     * not-accepted nor the never-ask-again flag is set; otherwise it only logs which flag blocked
     * the clear.
     */
    void execAppUpdate(Context context) {

        Logger.d(TAG, "execAppUpdate : start");

        Logger.d(TAG, "execAppUpdate : DO_EXEC_APP_UPDATE=true");
        Logger.d(TAG, "execAppUpdate : MyAppPreferences.getPermissionNotAccept=" + PermissionPreferences.isPermissionNotAccept(context));
        Logger.d(TAG, "execAppUpdate : MyAppPreferences.getPermissionNeverAskAgain=" + PermissionPreferences.isPermissionNeverAskAgain(context));
        Logger.d(TAG, "execAppUpdate : before : MyAppPreferences.getNotifyPermission=" + PermissionPreferences.isNotifyPermission(context));
        Logger.d(TAG, "execAppUpdate : before : QuadeNiaSDK.getNotNotifyApplication=" + QuadeNiaSDKFacade.getNotNotifyApplication(context));

        if (PermissionPreferences.isPermissionNotAccept(context) == false) {
            if (PermissionPreferences.isPermissionNeverAskAgain(context) == false) {

                PermissionPreferences.clearNotifyPermission(context);
                QuadeNiaSDKFacade.clearNotNotifyApplication(context);

                Logger.d(TAG, "execAppUpdate : after : MyAppPreferences.getNotifyPermission=" + PermissionPreferences.isNotifyPermission(context));
                Logger.d(TAG, "execAppUpdate : after : QuadeNiaSDK.getNotNotifyApplication=" + QuadeNiaSDKFacade.getNotNotifyApplication(context));

            } else {
                Logger.d(TAG, "execAppUpdate : Flag clear was not processed because MyAppPreferences.getPermissionNeverAskAgain=" + PermissionPreferences.isPermissionNeverAskAgain(context));
            }
        } else {
            Logger.d(TAG, "execAppUpdate : Flag clear was not processed because MyAppPreferences.getPermissionNotAccept=" + PermissionPreferences.isPermissionNotAccept(context));
        }

        Logger.d(TAG, "execAppUpdate : end");
    }

    /**
     * Handles two actions, and any other action only reaches the flag dump at the end. After boot
     * the version check runs first, then the permission state picks the branch. On the timer
     * action a granted state restarts the 30-day cycle and removes the notification, while an
     * ungranted state compares the stored time with now.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        String action = intent.getAction();

        Logger.d(TAG, "onReceive : start :" + action);

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            checkAppUpdate(appContext);
            if (QuadeNiaSDKFacade.isGrantedPermissions(appContext)) {
                Logger.d(TAG, "onReceive :BOOT_COMPLETED: Call RequestPermissionsActivity.setGrantedPermissionsTimer because permission already granted)");
                RequestPermissionsActivity.scheduleMonthlyTimer(appContext);
            } else if (PermissionPreferences.isCancelNotifyPermission(appContext) == true) {
                long current = System.currentTimeMillis();
                long nextTime = PermissionPreferences.getPermissionsTimer(appContext);
                Logger.d(TAG, String.format("onReceive :BOOT_COMPLETED: PermissionsTimer : current=%s,nextTime=%s",
                        DateUtils.getDateStringFromLong(current),
                        DateUtils.getDateStringFromLong(nextTime)));

                if (current < nextTime) {
                    Logger.d(TAG, "onReceive :BOOT_COMPLETED: Not display notification icon and set permission timer");
                    setPermissionsTimer(appContext, nextTime);
                } else {
                    Logger.d(TAG, "onReceive :BOOT_COMPLETED: Display notification icon 1 (current >= nextTime)");
                    requestSettingsUpdate(appContext);
                }
            } else {
                // Neither granted nor cancel flag set: rewind the retry span and ask for a
                // settings update straight away.
                PermissionPreferences.rewindRetrySpan(appContext);
                Logger.d(TAG, "onReceive :BOOT_COMPLETED: Display notification icon because MyAppPreferences.getCancelNotifyPermission is false");
                requestSettingsUpdate(appContext);
            }
        } else if (action.equals(ACTION_PERMISSIONS_TIMER)) {
            if (QuadeNiaSDKFacade.isGrantedPermissions(appContext) == true) {
                Logger.d(TAG, "onReceive :PERMISSIONS_TIMER: Permission already granted");
                // requestSettingsUpdate clears the stored timer, then scheduleMonthlyTimer clears
                // it again and stores the new 30-day time.
                requestSettingsUpdate(appContext);
                RequestPermissionsActivity.scheduleMonthlyTimer(appContext);
                QuadeNiaSDKFacade.removeNotification(appContext, R.drawable.ms_ic_notification);
            } else {
                long current = System.currentTimeMillis();
                long nextTime = PermissionPreferences.getPermissionsTimer(appContext);
                Logger.d(TAG, String.format("onReceive :PERMISSIONS_TIMER: PermissionsTimer : current=%s,nextTime=%s",
                        DateUtils.getDateStringFromLong(current),
                        DateUtils.getDateStringFromLong(nextTime)));

                // The alarm can fire before the stored time when scheduleTimer armed the earlier
                // of two times but stored the later one; the alarm is then moved to the stored
                // time instead of notifying.
                if (current < nextTime) {
                    Logger.d(TAG, "onReceive :PERMISSIONS_TIMER: Not display notification icon and set permission timer");
                    setPermissionsTimer(appContext, nextTime);
                } else {
                    Logger.d(TAG, "onReceive :PERMISSIONS_TIMER: Display notification icon");
                    requestSettingsUpdate(appContext);
                }
            }
        }

        printVariousFlags(appContext);
        Logger.d(TAG, "onReceive : end :" + action);
    }
}
