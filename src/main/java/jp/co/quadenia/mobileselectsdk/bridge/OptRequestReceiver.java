/*
 * Answers ordered broadcasts that ask for, or ask to change, this app's opt status for a target
 * number. A request is dropped unless both the from and to packages in the extras pass
 * SupportAppChecker. Each handled action then checks permissions, initializes the SDK and ensures
 * registration. It returns packageName, targetNumber and the resulting status through the result
 * extras, which the next receiver or the sender's result handler reads.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.co.quadenia.mobileselectsdk.MSSDKOptReceiver;
import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.Logger;

public class OptRequestReceiver extends BaseReceiver {
    static final String logTag = OptRequestReceiver.class.getSimpleName();
    /**
     * The static block builds these from MSSDKOptReceiver's package name plus ".intent.action.",
     * for example <package>.intent.action.CHECK_OPT_IN.
     */
    static final String checkOptInAction;
    static final String checkOptOutAction;
    static final String requestOptInAction;
    static final String requestOptOutAction;

    static {
        String sbuff = MSSDKOptReceiver.class.getPackage().getName() + ".intent.action.";
        checkOptInAction = sbuff + "CHECK_OPT_IN";
        checkOptOutAction = sbuff + "CHECK_OPT_OUT";
        requestOptInAction = sbuff + "REQUEST_OPT_IN";
        requestOptOutAction = sbuff + "REQUEST_OPT_OUT";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context applicationContext = context.getApplicationContext();

        String action = intent.getAction();

        // The answer travels in result extras, which only an ordered broadcast carries back, so
        // any other broadcast is ignored.
        if (!isOrderedBroadcast()) {
            // INFO: OrderedBroadcast以外受け付けない
            return;
        }
        Bundle extras = intent.getExtras();
        String from = null;
        String to = null;
        String targetNumber = null;
        // If the intent has no extras, getString throws; the exception is logged and from, to and
        // targetNumber stay null.
        try {
            from = extras.getString("from");
            to = extras.getString("to");
            targetNumber = extras.getString("targetNumber");

            Logger.logDebug(logTag, "from: " + from);
            Logger.logDebug(logTag, "to: " + to);
            Logger.logDebug(logTag, "targetNumber: " + targetNumber);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        // Both ends must be supported apps; otherwise no result extras are set.
        if (!(SupportAppChecker.isSupportApp(from) && SupportAppChecker.isSupportApp(to))) {
            return;
        }

        // Both check actions give the same reply: the stored status for targetNumber, read without
        // the overall opt-out override.
        if (action.equals(checkOptInAction) || action.equals(checkOptOutAction)) { // Opt確認
            // 権限チェック
            if (!QuadeNiaSDKFacade.isGrantedPermissions(applicationContext)) {
                return;
            }

            // 初期化
            QuadeNiaSDKFacade.initialize(applicationContext);

            ensureRegistered();

            // 結果ハンドラに付加情報を追記
            Bundle resultExtras = new Bundle();
            resultExtras.putString("packageName", applicationContext.getPackageName());
            resultExtras.putString("targetNumber", targetNumber);
            resultExtras.putInt("status", OptStatusManager.getOptStatus(applicationContext, targetNumber, false));
            setResultExtras(resultExtras);
        } else if (action.equals(requestOptInAction)) { // INFO: opt-in要求
            // 権限チェック
            if (!QuadeNiaSDKFacade.isGrantedPermissions(applicationContext)) {
                return;
            }

            // 初期化
            QuadeNiaSDKFacade.initialize(applicationContext);

            ensureRegistered();

            // 他アプリからのopt-in
            int status = OptStatusManager.optInOther;

            String packageName = applicationContext.getPackageName();
            if (packageName.equals(from)) {
                // 自身からopt-inする場合
                status = OptStatusManager.optInSelf;
            }

            // 結果ハンドラに付加情報を追記
            Bundle resultExtras = new Bundle();
            resultExtras.putString("packageName", packageName);
            resultExtras.putString("targetNumber", targetNumber);

            // The status is read again after the request, so the reply shows the value actually
            // stored even when the request was refused, for example for a reserved number.
            OptStatusManager.requestOptIn(applicationContext, status, targetNumber);
            int optStatus = OptStatusManager.getOptStatus(applicationContext, targetNumber, false);
            resultExtras.putInt("status", optStatus);

            setResultExtras(resultExtras); // 結果ハンドラに付加情報を追記
        } else if (action.equals(requestOptOutAction)) { // INFO: opt-out要求
            // 権限チェック
            if (!QuadeNiaSDKFacade.isGrantedPermissions(applicationContext)) {
                return;
            }

            // 初期化
            QuadeNiaSDKFacade.initialize(applicationContext);

            ensureRegistered();

            // 他アプリからのopt-out
            int status = OptStatusManager.optOutOther;

            String packageName = applicationContext.getPackageName();
            if (packageName.equals(from)) {
                // 自身からopt-outする場合
                status = OptStatusManager.optOutSelf;
            }

            // 結果ハンドラに付加情報を追記
            Bundle resultExtras = new Bundle();
            resultExtras.putString("packageName", packageName);
            resultExtras.putString("targetNumber", targetNumber);

            // Same flow as opt-in: the reply carries the status as stored after the opt-out
            // request was handled.
            OptStatusManager.requestOptOut(applicationContext, status, targetNumber);
            int optStatus = OptStatusManager.getOptStatus(applicationContext, targetNumber, false);
            resultExtras.putInt("status", optStatus);

            setResultExtras(resultExtras);// 結果ハンドラに付加情報を追記
        }
    }
}
