/*
 * Base activity for screens shown when a dialed number is captured. It reads that number, looks up
 * a matching InterceptRecord in the settings for the device's carrier and model, and can place a
 * call through the SDK facade. A back key press and a close-system-dialogs broadcast both call
 * NciApi.endCall, and the broadcast also finishes the activity. The close receiver is registered
 * by registerCloseReceiver and unregistered either by itself or in onDestroy, whichever runs
 * first.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.ixnotec.nci.NciApi;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.DeviceInfo;

public class InterceptActivity extends Activity {

    /**
     * Non-null only while registered; both unregister paths set it back to null, so the receiver
     * is not unregistered twice.
     */
    protected CloseDialogReceiver closeReceiver = null;

    protected InterceptRecord searchCapturedNumber() {
        return searchTarget(getCapturedNumber());
    }

    public boolean callNumber(String number) {
        return QuadeNiaSDKFacade.callPhone(number);
    }

    protected InterceptRecord searchTarget(String dialNumber) {
        InterceptRecord record = null;
        // Only a null check; a null number gives a null record without reading the settings.
        if (dialNumber instanceof String) {
            DeviceInfo info = new EncryptedDeviceInfo(true);
            record = MSBridge.getSettingsInstance().searchTarget(dialNumber,
                    info.getCarrier(), info.getModel());
        }
        return record;
    }

    protected void registerCloseReceiver() {
        closeReceiver = new CloseDialogReceiver();
        IntentFilter filter = new IntentFilter();
        // Registered at runtime, so it receives only while registered between this call and
        // onDestroy or its own unregister.
        filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        registerReceiver(closeReceiver, filter);
    }

    public class CloseDialogReceiver extends BroadcastReceiver {

        protected CloseDialogReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            NciApi.endCall();
            finish();
            // Unregisters from inside its own onReceive and clears the field, so onDestroy skips a
            // second unregister.
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            NciApi.endCall();
        }
        // The event still goes to the default handling, so back behaves as usual after the call is
        // ended.
        return super.dispatchKeyEvent(event);
    }

    public String getCapturedNumber() {
        String dialNumber = NciApi.getCaptureNumber(getIntent());
        // Falls back to the number extra of the intent when NciApi gives null; the result can
        // still be null.
        if (!(dialNumber instanceof String)) {
            dialNumber = getIntent().getStringExtra("number");
        }
        return dialNumber;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (closeReceiver instanceof CloseDialogReceiver) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
    }
}
