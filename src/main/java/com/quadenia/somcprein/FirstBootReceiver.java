/*
 * Runs when the permission state is checked. If the SDK reports permissions missing, it schedules
 * permission-request timers through RequestPermissionsActivity, unless an initial quiet period is
 * still running. It then starts SDK initialization with this receiver as the Handler.Callback,
 * whose handleMessage posts the request notification. That notification carries a delete intent,
 * and notificationDeleteReceiver turns a dismissal into a stored flag. If permissions are granted,
 * it instead initializes the SDK, forcing a settings update when the UPDATE_SETTINGS_SOON extra is
 * true. appContext links onReceive to handleMessage and must be set before the callback runs.
 */
package com.quadenia.somcprein;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.quadenia.somcprein.permissions.PermissionPreferences;
import com.quadenia.somcprein.permissions.RequestPermissionsActivity;
import com.quadenia.somcprein.util.CalendarUtils;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.DateUtils;
import jp.co.quadenia.mobileselectsdk.network.Logger;

public class FirstBootReceiver extends BroadcastReceiver implements Handler.Callback {

    static final String tag = FirstBootReceiver.class.getSimpleName(); // External Access

    /**
     * The same string builds the delete PendingIntent and the IntentFilter in handleMessage, so
     * the broadcast matches the registered receiver.
     */
    private static final String notificationDeleteAction =
            FirstBootReceiver.class.getPackage().getName() + "action.NOTIFICATION_DELETE";

    /**
     * Being true, notifyRequestPermissions reschedules through scheduleNextTimer, and a dismissed
     * notification sets the cancel flag rather than the notify flag.
     */
    private static final boolean isRetryNotifyPermission = true;

    static final boolean isInitialNonNotificationPeriod = true ;
    /**
     * Length in days of the quiet period after the first check, before any request notification.
     */
    static final int initialPeriodDays = 1 ;


    /**
     * Application context saved by onReceive for handleMessage; while null, handleMessage posts
     * nothing.
     */
    Context appContext = null;
    boolean updateSettingsSoon = false;

    /**
     * 初期化直後起動時の機種判定通知期間が期間内かどうかを判定する
     * 初回は1日を挟んで機種判定通知をする
     */
	boolean checkInitialNonNotificationPeriod(Context context) {
        // Returns true while the quiet period lasts. The first call stores its end and every later
        // call compares against that stored end. Example: a first call at time T stores T plus
        // initialPeriodDays (via CalendarUtils.addDays); calls before that end return true, calls
        // at or after it return false.
        long currentMillis = System.currentTimeMillis();
        long millisIINNP = PermissionPreferences.getInitialNonNotificationPeriod(context);

        Logger.logDebug(tag, "checkInitialNonNotiricationPeriod : start" +
                " : current=" + DateUtils.getDateStringFromLong(currentMillis) +
                ",InitialNonNotiricationPeriod=" + DateUtils.getDateStringFromLong(millisIINNP));

        // A stored value of zero or less counts as unset, so the end is computed only on the first
        // call.
        if (millisIINNP <= 0L) {
            // If the MyPreferences.InitialNonNotificationPeriod is not set,
            // set the value for initial non-notification period.
        	millisIINNP = DateUtils.getLongFromCalender(CalendarUtils.addDays(initialPeriodDays, currentMillis));

            PermissionPreferences.setInitialNonNotificationPeriod(context, millisIINNP);
        }

        Logger.logDebug(tag, "checkInitialNonNotiricationPeriod : " +
                "InitialNonNotiricationPeriod=" + DateUtils.getDateStringFromLong(millisIINNP));

        // An end equal to the current time counts as passed.
        if (millisIINNP <= currentMillis) {
            // When the initial non-notification period has passed,
            // it will not be in the initial non-notification period.
            Logger.logDebug(tag, "checkInitialNonNotiricationPeriod : " +
                    "return because InitialNonNotiricationPeriod <= current");

            return false;
        }

        // Set InitialNonNotificationPeriod as launch timer.
        RequestPermissionsActivity.scheduleTimer(context, millisIINNP);

        // Still inside the period: the timer above is set to fire at its end, and true tells the
        // caller to skip the request.
        Logger.logDebug(tag, "checkInitialNonNotiricationPeriod : end : new PermissionsTimer=" + DateUtils.getDateStringFromLong(millisIINNP));

        return true;
    }

    /**
     * 許諾画面を開くIntentを作成する
     */
    Intent createRequestPermissionsIntent(Context context){
        // The target activity is launched from a notification, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        Intent requestPermissionsIntent = new Intent(context, RequestPermissionsActivity.class);
        requestPermissionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        requestPermissionsIntent.putExtra("called", FirstBootReceiver.class.getName());

        return requestPermissionsIntent;
    }

    /**
     * ライセンスを取得する
     */
    boolean isLicensed(Context context){
        // LicenseActivity.isPermissionAccepted is evaluated with an SDK application context
        // present. If the SDK had none, this context is set only for the check and cleared
        // afterwards. A context the SDK already held is left untouched.
        Context sdkContext = QuadeNiaSDKFacade.getApplicationContext();
        if (sdkContext == null) {
            // Set application Context for prevent getting null object
            QuadeNiaSDKFacade.setApplicationContext( context );
        }

        // Get flag for MS Add License
        boolean ret = LicenseActivity.isPermissionAccepted() ;

        if (sdkContext == null) {
            // Clear application Context for prevent break assertion
            QuadeNiaSDKFacade.clearApplicationContext();
        }

        return ret ;
    }

    /**
     * 許諾導入の通知を表示する
     */
    void notifyRequestPermissions(Context context) {
        Logger.logDebug(tag, "notifyRequestPermissions : start");

        Logger.logDebug(tag, "notifyRequestPermissions : IS_INITIAL_NON_NOTIFICATION_PERIOD=" + isInitialNonNotificationPeriod ) ;
        // Short-circuit: the period check, which also stores the end time and schedules a timer,
        // runs only when the flag is true.
        if (isInitialNonNotificationPeriod && checkInitialNonNotificationPeriod(context)) {
            // When the initial non-notification period has not passed,
            // it will not be notified.
            Logger.logDebug(tag, "notifyRequestPermissions : return because checkInitialNonNotiricationPeriod is true");
            return;
        }

        Logger.logDebug(tag, "notifyRequestPermissions : IS_RETRY_NOTIFY_PERMISSION=" + isRetryNotifyPermission ) ;

        if (isRetryNotifyPermission) {
            Logger.logDebug(tag, "notifyRequestPermissions : MyAppPreferences.getCancelNotifyPermission=" + PermissionPreferences.isCancelNotifyPermission(context)) ;
            // After the user has dismissed the notification, this returns before scheduling a
            // timer and also before SDK initialization, so no further notification is posted from
            // here.
            if (PermissionPreferences.isCancelNotifyPermission(context)) {
                // 通知が削除されていた場合は機種判定通知を表示しない
                Logger.logDebug(tag, "notifyRequestPermissions : return because MyAppPreferences.getCancelNotifyPermission is true");
                return;
            }

            Logger.logDebug(tag, "notifyRequestPermissions : Call RequestPermissionsActivity.setNextPermissionsTimer");
            // 許諾画面表示タイマーを再設定する
            RequestPermissionsActivity.scheduleNextTimer(context);

        } else {
            Logger.logDebug(tag, "notifyRequestPermissions : MyAppPreferences.getPermissionNeverAskAgain=" + PermissionPreferences.isPermissionNeverAskAgain(context)) ;
            // 「今後表示しない」が選択されている場合
            if (PermissionPreferences.isPermissionNeverAskAgain(context)) {
                Logger.logDebug(tag, "notifyRequestPermissions : Call RequestPermissionsActivity.setLongPermissionsTimer");
                RequestPermissionsActivity.scheduleWeeklyTimer(context);

            } else {
                // 許諾導入通知のタイマーを再設定する
                Logger.logDebug(tag, "notifyRequestPermissions : Call RequestPermissionsActivity.setShortPermissionsTimer");
                RequestPermissionsActivity.scheduleDailyTimer(context);
            }
        }

        // ライセンスが許諾される前にもインターセプト対象リストを取得する。
        Logger.logDebug(tag, "notifyRequestPermissions : Call QuadeNiaSDK.initialize for downloading intercept config");
        // Passes this receiver as the Handler.Callback, the link through which handleMessage posts
        // the notification.
        QuadeNiaSDKFacade.initialize(context, this);

        Logger.logDebug(tag, "notifyRequestPermissions : end");
    }

    @Override
    public boolean handleMessage(Message message) {
        Logger.logDebug( tag, "handleMessage : start");

        if (appContext != null) {

            try {
                Logger.logDebug( tag, "handleMessage : Notification icon will be displayed when following 2 flags are both FALSE");
                Logger.logDebug( tag, "handleMessage : Flag1:MyAppPreferences.getNotifyPermission=" + PermissionPreferences.isNotifyPermission(appContext) ) ;
                Logger.logDebug( tag, "handleMessage : Flag2:QuadeNiaSDK.isServiceOut=" + QuadeNiaSDKFacade.isServiceOut()) ;

                // The notification is posted only when both flags are false.
                if ((!PermissionPreferences.isNotifyPermission(appContext) && !QuadeNiaSDKFacade.isServiceOut())) {

                    String contentTitle = appContext.getString(R.string.notification_title_convenience_of_phone);
                    String contentText = appContext.getString(R.string.notification_message_request_permissions);

                    Intent intent = createRequestPermissionsIntent(appContext);
                    PendingIntent deleteIntent = null;

                    Intent notificationDeleteIntent = new Intent(notificationDeleteAction);
                    // Delete intent with request code 0 and no flags; it broadcasts
                    // notificationDeleteAction when the notification is dismissed.
                    deleteIntent = PendingIntent.getBroadcast( appContext, 0, notificationDeleteIntent, 0);

                    Logger.logDebug(tag, "handleMessage : QuadeNiaSDK.setNotification start!");

                    QuadeNiaSDKFacade.setNotification(appContext, R.drawable.ms_ic_notification,
                            contentTitle, contentText,
                            intent, deleteIntent);

                    Logger.logDebug(tag, "handleMessage : QuadeNiaSDK.setNotification end!");
                    // Registered only when a notification was posted; the receiver unregisters
                    // itself after the first dismissal.
                    appContext.registerReceiver(notificationDeleteReceiver, new IntentFilter(notificationDeleteAction));
                }

            } catch ( Exception e ) {
                Logger.printStackTrace(e);
            }
        }

        Logger.logDebug( tag, "handleMessage : end");

        return true;
    }

    private final BroadcastReceiver notificationDeleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Uses the application context because the receiver was registered on appContext, and
            // unregistering must use the same context.
            context = context.getApplicationContext();

            if (isRetryNotifyPermission) {
                // ユーザがステータスバーの通知を削除した場合は
                // 以降許諾導入通知のタイマーを設定しない
                Logger.logDebug(tag, "receiver:MyAppPreferences.setCancelNotifyPermission(appContext, true)");
                PermissionPreferences.setCancelNotifyPermission(context, true);
            } else {
                // 許諾導入の通知は一度だけしかされない
                Logger.logDebug(tag, "receiver:MyAppPreferences.setNotifyPermission(appContext, true)");
                PermissionPreferences.setNotifyPermission(context, true);
            }

            // Unregistering here means a single dismissal updates the preferences once.
            context.unregisterReceiver( notificationDeleteReceiver );
        }
    };

    @Override
	public void onReceive(Context context, Intent intent) {
		// Stored before anything else so handleMessage, called later, can use it.
		appContext = context.getApplicationContext();

        Logger.logDebug(tag, "onReceive : start : QuadeNiaSDK.isGrantedPermissions=" + QuadeNiaSDKFacade.isGrantedPermissions(appContext) );

        if (!QuadeNiaSDKFacade.isGrantedPermissions(appContext)) {

            // Not granted: the license check and request scheduling replace SDK initialization,
            // and the method returns.
            isLicensed(appContext);
            notifyRequestPermissions(appContext);

            Logger.logDebug(tag, "onReceive : return because QuadeNiaSDK.isGrantedPermissions is false");
            return;
        }

        try {// ミス防止
            // Any exception while reading the extra is logged and the flag falls back to false.
            updateSettingsSoon = intent.getBooleanExtra("UPDATE_SETTINGS_SOON", false);

        } catch ( Exception e ) {
            Logger.printStackTrace(e);
            updateSettingsSoon = false;
        }

        Context sdkContext = context.getApplicationContext();

        // Without the extra, the SDK is initialized normally; with it, it is initialized with the
        // true flag.
        if (!updateSettingsSoon) {
            QuadeNiaSDKFacade.initialize(sdkContext);

        } else {
            QuadeNiaSDKFacade.initialize(sdkContext, true);
        }


        // ライセンス未許諾の場合はNCIを登録し、アイコン表示フラグを初期化する
        if(!LicenseActivity.isPermissionAccepted()){
	        QuadeNiaSDKFacade.registerNCI() ;
	        // Only a stored value of -1 is replaced by 0; any other value is kept.
	        if(QuadeNiaSDKFacade.getIconShouldAppear() == -1)QuadeNiaSDKFacade.setIconShouldAppear(0) ;
        }

        Logger.logDebug(tag, "onReceive : end");
    }
}
