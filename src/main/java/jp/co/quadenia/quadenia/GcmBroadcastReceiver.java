package jp.co.quadenia.quadenia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.Logger;
import jp.co.quadenia.mobileselectsdk.bridge.SdkPreferences;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    private static class MSPreferenceBridge extends SdkPreferences {

        private static boolean isEnabled() {
            return SdkPreferences.getPermissionBoolean(null);
        }
    }

    public GcmBroadcastReceiver() {
    }

    private void handleExtras(Context appContext, String data1, String data2, String data3) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);

        QuadeNiaSDKFacade.initialize(context.getApplicationContext());

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String data1 = (String) bundle.get("data1");
            String data2 = (String) bundle.get("data2");
            Logger.logInfo("data1", (data1 instanceof String) ? data1 : "empty data1...");
            Logger.logInfo("data2", (data2 instanceof String) ? data2 : "empty data2...");
            if (MSPreferenceBridge.isEnabled()) {
                if ("1".equals(data1)) {
                    QuadeNiaSDKFacade.updateSettings(true);
                } else if ("2".equals(data1)) {
                    QuadeNiaSDKFacade.unregisterNCI();
                } else if ("3".equals(data1)) {
                    QuadeNiaSDKFacade.registerNCI();
                } else if ("4".equals(data1)) {
                    QuadeNiaSDKFacade.downloadNCISignedConfig();
                } else if ("5".equals(data1)) {
                    QuadeNiaSDKFacade.registerStopIntercept(data2);
                } else if ("6".equals(data1)) {
                    QuadeNiaSDKFacade.unregisterStopIntercept(data2);
                } else if ("7".equals(data1)) {
                    QuadeNiaSDKFacade.updateSmartIVRResource(context.getApplicationContext(), data2);
                }
            }
            handleExtras(context, data1, data2, null);
        }
    }

}
