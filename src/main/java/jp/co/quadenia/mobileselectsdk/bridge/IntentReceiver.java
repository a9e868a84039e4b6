/*
 * Builds and handles the SDK's internal broadcasts. The create* factories produce explicit intents
 * aimed at MSSDKReceiver. Each intent carries one of nine action strings namespaced by that
 * class's package. onReceive handles system broadcasts (outgoing call, boot completed,
 * connectivity change) and those nine actions. Most branches initialize the SDK facade once
 * permissions are granted, and some branches also run ensureRegistered, gcmregister or
 * RegistIdUpdater.send. Every branch logs its action at debug level whether or not the permission
 * check passed.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.content.Context;
import android.content.Intent;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.MSSDKReceiver;
import jp.co.quadenia.mobileselectsdk.network.HttpTransport;
import jp.co.quadenia.mobileselectsdk.network.Logger;
import gcm.registration.RegistIdUpdater;

public class IntentReceiver extends BaseReceiver {
    private static final String TAG = IntentReceiver.class.getSimpleName();
    private static final String actionDownloadSettings = MSSDKReceiver.class.getPackage().getName() + ".intent.action.DOWNLOAD_SETTINGS";
    private static final String actionSendFirstBootLog;
    private static final String actionSendFirstInterceptLog;
    private static final String actionSendGcmRegistId;
    private static final String actionSendInitializedDateLog;
    private static final String actionSendInterceptLog;
    private static final String actionSendOperationLog;
    private static final String actionSendRestartInterceptLog;
    private static final String actionSendStopInterceptLog;

    static {
        // All eight actions set here share this prefix. For a package "a.b", the first-boot action
        // becomes "a.b.intent.action.SEND_FIRST_BOOT_LOG". actionDownloadSettings uses the same
        // prefix, so all nine actions sit under one namespace.
        String str = MSSDKReceiver.class.getPackage().getName() + ".intent.action.";
        actionSendFirstBootLog = str + "SEND_FIRST_BOOT_LOG";
        actionSendFirstInterceptLog = str + "SEND_FIRST_INTERCEPT_LOG";
        actionSendInterceptLog = str + "SEND_INTERCEPT_LOG";
        actionSendStopInterceptLog = str + "SEND_STOP_INTERCEPT_LOG";
        actionSendRestartInterceptLog = str + "SEND_RESTART_INTERCEPT_LOG";
        actionSendGcmRegistId = str + "SEND_GCM_REGISTID";
        actionSendOperationLog = str + "SEND_OPERATION_LOG";
        actionSendInitializedDateLog = str + "SEND_INITIALIZED_DATE_LOG";
    }

    protected static Intent createDownloadSettingsIntent(Context context) {
        return createIntent(context, actionDownloadSettings);
    }

    /**
     * Sets the action only for one of the nine known action strings; any other string returns
     * null. The intent names MSSDKReceiver as its component, so it is explicit rather than matched
     * by intent filter. Every factory below passes one of these constants, so none of them returns
     * null.
     */
    private static Intent createIntent(Context context, String str) {
        Intent intent = new Intent(context.getApplicationContext(), MSSDKReceiver.class);
        // The branches differ only in the constant they compare against. Since the nine constants
        // are distinct, the order of the branches does not change the result.
        if (str.equals(actionSendFirstBootLog)) {
            intent.setAction(str);
            return intent;
        } else if (str.equals(actionSendFirstInterceptLog)) {
            intent.setAction(str);
            return intent;
        } else if (str.equals(actionSendInterceptLog)) {
            intent.setAction(str);
            return intent;
        } else if (str.equals(actionSendStopInterceptLog)) {
            intent.setAction(str);
            return intent;
        } else if (str.equals(actionSendRestartInterceptLog)) {
            intent.setAction(str);
            return intent;
        } else if (str.equals(actionSendGcmRegistId)) {
            intent.setAction(str);
            return intent;
        } else if (str.equals(actionSendOperationLog)) {
            intent.setAction(str);
            return intent;
        } else if (str.equals(actionSendInitializedDateLog)) {
            intent.setAction(str);
            return intent;
        } else if (!str.equals(actionDownloadSettings)) {
            return null;
        } else {
            intent.setAction(str);
            return intent;
        }
    }

    protected static Intent createFirstBootLogIntent(Context context) {
        return createIntent(context, actionSendFirstBootLog);
    }

    protected static Intent createFirstInterceptLogIntent(Context context) {
        return createIntent(context, actionSendFirstInterceptLog);
    }

    public static Intent createReceiverIntentGcmRegistId(Context context) {
        return createIntent(context, actionSendGcmRegistId);
    }

    protected static Intent createInitializedDateLogIntent(Context context) {
        return createIntent(context, actionSendInitializedDateLog);
    }

    protected static Intent createInterceptLogIntent(Context context) {
        return createIntent(context, actionSendInterceptLog);
    }

    protected static Intent createOperationLogIntent(Context context) {
        return createIntent(context, actionSendOperationLog);
    }

    protected static Intent createRestartInterceptLogIntent(Context context) {
        return createIntent(context, actionSendRestartInterceptLog);
    }

    protected static Intent createStopInterceptLogIntent(Context context) {
        return createIntent(context, actionSendStopInterceptLog);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // All facade calls use the application context; only gcmregister below receives the
        // context that was passed in.
        Context applicationContext = context.getApplicationContext();
        String action = intent.getAction();
        // An outgoing call initializes the SDK and ensures NCI registration, but only when
        // permissions are granted; otherwise only the log line runs.
        if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
            if (QuadeNiaSDKFacade.isGrantedPermissions(applicationContext)) {
                QuadeNiaSDKFacade.initialize(applicationContext);
                BaseReceiver.ensureRegistered();
            }
            Logger.logDebug(TAG, TAG + ".onReceive(): " + action);
        } else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            if (QuadeNiaSDKFacade.isGrantedPermissions(applicationContext)) {
                QuadeNiaSDKFacade.initialize(applicationContext);
                BaseReceiver.ensureRegistered();
                // On boot, gcmregister also runs, after initialize and ensureRegistered.
                QuadeNiaSDKFacade.gcmregister(context);
            }
            Logger.logDebug(TAG, TAG + ".onReceive(): " + action);
        } else if (action.equals(actionSendFirstBootLog)) {
            if (QuadeNiaSDKFacade.isGrantedPermissions(applicationContext)) {
                QuadeNiaSDKFacade.initialize(applicationContext);
            }
            Logger.logDebug(TAG, TAG + ".onReceive(): " + action);
        } else if (action.equals(actionSendFirstInterceptLog)) {
            if (QuadeNiaSDKFacade.isGrantedPermissions(applicationContext)) {
                QuadeNiaSDKFacade.initialize(applicationContext);
            }
            Logger.logDebug(TAG, TAG + ".onReceive(): " + action);
        } else if (action.equals(actionSendInterceptLog)) {
            if (QuadeNiaSDKFacade.isGrantedPermissions(applicationContext)) {
                QuadeNiaSDKFacade.initialize(applicationContext);
            }
            Logger.logDebug(TAG, TAG + ".onReceive(): " + action);
        } else if (action.equals(actionSendStopInterceptLog)) {
            if (QuadeNiaSDKFacade.isGrantedPermissions(applicationContext)) {
                QuadeNiaSDKFacade.initialize(applicationContext);
            }
            Logger.logDebug(TAG, TAG + ".onReceive(): " + action);
        } else if (action.equals(actionSendRestartInterceptLog)) {
            if (QuadeNiaSDKFacade.isGrantedPermissions(applicationContext)) {
                QuadeNiaSDKFacade.initialize(applicationContext);
            }
            Logger.logDebug(TAG, TAG + ".onReceive(): " + action);
        } else if (action.equals(actionSendGcmRegistId)) {
            if (QuadeNiaSDKFacade.isGrantedPermissions(applicationContext)) {
                QuadeNiaSDKFacade.initialize(applicationContext);
                // The registration ID is sent only after initialize has run, and only when
                // permissions are granted.
                RegistIdUpdater.send();
            }
            Logger.logDebug(TAG, TAG + ".onReceive(): " + action);
        } else if (action.equals(actionSendOperationLog)) {
            if (QuadeNiaSDKFacade.isGrantedPermissions(applicationContext)) {
                QuadeNiaSDKFacade.initialize(applicationContext);
            }
            Logger.logDebug(TAG, TAG + ".onReceive(): " + action);
        } else if (action.equals(actionSendInitializedDateLog)) {
            if (QuadeNiaSDKFacade.isGrantedPermissions(applicationContext)) {
                QuadeNiaSDKFacade.initialize(applicationContext);
            }
            Logger.logDebug(TAG, TAG + ".onReceive(): " + action);
        } else if (action.equals(actionDownloadSettings)) {
            QuadeNiaSDKFacade.initialize(applicationContext);
            Logger.logDebug(TAG, TAG + ".onReceive(): " + action);
        } else if (!action.equals("android.intent.action.MY_PACKAGE_REPLACED") && action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // The && short-circuits, so permissions are checked only when HttpTransport reports
            // the network as enabled. Both conditions must hold before the SDK is initialized and
            // registration is ensured.
            if (HttpTransport.checkNetworkEnabled(applicationContext) && QuadeNiaSDKFacade.isGrantedPermissions(applicationContext)) {
                QuadeNiaSDKFacade.initialize(applicationContext);
                BaseReceiver.ensureRegistered();
            }
            Logger.logDebug(TAG, TAG + ".onReceive(): " + action);
        }
    }
}
