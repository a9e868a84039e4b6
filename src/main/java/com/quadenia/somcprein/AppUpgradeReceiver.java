/*
 * Reacts to an app-upgrade broadcast in three steps: it logs the stored permission and
 * notification flags, posts a permission-request notification if the SDK reports that permissions
 * are not granted, and records the installed version as the last updated one. The order of these
 * steps matters for the log. The flags and the previous version values are logged before being
 * overwritten, so one log shows both old and new values. A failure while building the notification
 * is caught inside that step, so the version record is still updated.
 */
package com.quadenia.somcprein;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadenia.somcprein.permissions.AppPackageInfo;
import com.quadenia.somcprein.permissions.PermissionPreferences;
import com.quadenia.somcprein.permissions.RequestPermissionsActivity;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * Broadcast Receiver called when the MS application has been upgraded
 */
public class AppUpgradeReceiver extends BroadcastReceiver {

    /**
     * Log tag shared by every debug line in this receiver.
     */
    static final String tag = AppUpgradeReceiver.class.getSimpleName();

    /**
     * QuadeNia Add SDK permission request수행
     * @param context context
     */
	private void requestPermissionNotification(Context context){

        // Any exception from the SDK calls or resource lookups is printed and swallowed, so
        // onReceive still goes on to update the stored version.
        try {
            Logger.logDebug(tag, "exec2019ms71GpReleaseSpecialProcess : start : QuadeNiaSDK.isGrantedPermissions=" + QuadeNiaSDKFacade.isGrantedPermissions(context));
            // A notification is posted only when permissions are missing; when they are granted,
            // the only effect is a log line.
            if (!QuadeNiaSDKFacade.isGrantedPermissions(context)) {

                String contentTitle = context.getString(R.string.notification_title_convenience_of_phone);
                String contentText = context.getString(R.string.notification_message_request_permissions);

                Intent requestPermissionsIntent = new Intent(context, RequestPermissionsActivity.class);
                // The activity is started from a notification rather than from an activity, so it
                // needs FLAG_ACTIVITY_NEW_TASK.
                requestPermissionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Passes this receiver's class name under the "called" key.
                requestPermissionsIntent.putExtra("called", getClass().getName());

                Logger.logDebug(tag, "exec2019ms71GpReleaseSpecialProcess : QuadeNiaSDK.setNotification start");
                // The result is only logged; a false return does not change the flow.
                boolean result = QuadeNiaSDKFacade.setNotification(context, R.drawable.ms_ic_notification, contentTitle, contentText, requestPermissionsIntent);
                Logger.logDebug(tag, "exec2019ms71GpReleaseSpecialProcess : QuadeNiaSDK.setNotification end : result=" + result);
            } else {
                Logger.logDebug(tag, "exec2019ms71GpReleaseSpecialProcess : process was skipped because permission already granted");
            }
            Logger.logDebug(tag, "exec2019ms71GpReleaseSpecialProcess : end");
        } catch ( Exception e ) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * 許諾フラグを出力する
     */
    private void logFlags(Context context){
        // Only reads and logs values; this method writes no preferences, so it can run before the
        // version record is changed.
        Logger.logDebug(tag, "printVariousFlags : start");

        Logger.logDebug(tag, "printVariousFlags : QuadeNiaSDK.isGrantedPermissions=" + QuadeNiaSDKFacade.isGrantedPermissions(context) );
        Logger.logDebug(tag, "printVariousFlags : QuadeNiaSDK.getNotNotifyApplication=" + QuadeNiaSDKFacade.getNotNotifyApplication(context) );
        Logger.logDebug(tag, "printVariousFlags : MyAppPreferences.getNotifyPermission=" + PermissionPreferences.isNotifyPermission(context));
        Logger.logDebug(tag, "printVariousFlags : MyAppPreferences.getCancelNotifyPermission=" + PermissionPreferences.isCancelNotifyPermission(context));
        Logger.logDebug(tag, "printVariousFlags : MyAppPreferences.getPermissionNotAccept=" + PermissionPreferences.isPermissionNotAccept(context));
        Logger.logDebug(tag, "printVariousFlags : MyAppPreferences.getPermissionNeverAskAgain=" + PermissionPreferences.isPermissionNeverAskAgain(context));
        Logger.logDebug(tag, "printVariousFlags ：MyAppPreferences.getLastUpdatedVersionName=" + PermissionPreferences.getLastUpdatedVersionName(context));
        Logger.logDebug(tag, "printVariousFlags ：MyAppPreferences.getLastUpdatedVersionCode=" + PermissionPreferences.getLastUpdatedVersionCode(context));

        Logger.logDebug(tag, "printVariousFlags : MyAppPreferences.getAppVersionName=" + PermissionPreferences.getAppVersionName(context));
        Logger.logDebug(tag, "printVariousFlags : MyAppPreferences.getDateStringPermissionsTimer=" + PermissionPreferences.getPermissionsTimerText(context));
        Logger.logDebug(tag, "printVariousFlags : MyAppPreferences.getRetryNotifyPermissionSpan=" + PermissionPreferences.getRetryNotifyPermissionSpan(context));
        Logger.logDebug(tag, "printVariousFlags : MyAppPreferences.getInitialNonNotificationPeriod=" + PermissionPreferences.getInitialNonNotificationPeriod(context));

        Logger.logDebug(tag, "printVariousFlags : end");
    }

    /**
     * ブロードキャストメッセージを受信する
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The logged version comes from the installed package, which is the version this broadcast
        // announces.
        Logger.logDebug(tag, "onReceive : start : MS application was upgraded as MyAppPackageInfo.getVersionName=" + AppPackageInfo.getVersionName(context));

        logFlags( context ) ;

        requestPermissionNotification(context) ;

        // These are read before the setters below, so they show the version recorded at the
        // previous upgrade.
        Logger.logDebug(tag, "onReceive : Previous MyAppPreferences.getLastUpdatedVersionName=" + PermissionPreferences.getLastUpdatedVersionName(context));
        Logger.logDebug(tag, "onReceive : Previous MyAppPreferences.getLastUpdatedVersionCode=" + PermissionPreferences.getLastUpdatedVersionCode(context));

        // Stores the installed name and code so that the next upgrade broadcast logs them as the
        // previous values.
        PermissionPreferences.setLastUpdatedVersionName(context, AppPackageInfo.getVersionName( context ));
        PermissionPreferences.setLastUpdatedVersionCode(context, AppPackageInfo.getVersionCode( context ));

        // Read back after writing to confirm the stored values.
        Logger.logDebug(tag, "onReceive : Replaced MyAppPreferences.getLastUpdatedVersionName=" + PermissionPreferences.getLastUpdatedVersionName(context));
        Logger.logDebug(tag, "onReceive : Replaced MyAppPreferences.getLastUpdatedVersionCode=" + PermissionPreferences.getLastUpdatedVersionCode(context));

        Logger.logDebug(tag, "onReceive : end");
    }
}
