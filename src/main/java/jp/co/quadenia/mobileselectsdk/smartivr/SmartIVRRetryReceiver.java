/*
 * Handles a retry broadcast by reading a call number, a resource id and a wait time from the
 * intent. It passes them to SmartIVRManager.UpdateResource together with a RetryAlarmCallback.
 * When UpdateResource returns false, the callback's postExec(false, 0) runs at once.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.quadenia.mobileselectsdk.network.Logger;

public class SmartIVRRetryReceiver extends BroadcastReceiver {
    
    private static final String TAG = SmartIVRRetryReceiver.class.getSimpleName();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String callNumber = intent.getStringExtra("call_number");
        String resourceId = intent.getStringExtra("id");
        // A missing waittime extra defaults to 0.
        int waitTime = intent.getIntExtra("waittime", 0);
        RetryAlarmCallback callback = new RetryAlarmCallback(context, callNumber, resourceId, waitTime);
        if (!SmartIVRManager.UpdateResource(context, callNumber, resourceId, callback)) {
            callback.postExec(false, 0);
        }
        Logger.logDebug(TAG, "SmartIVRRetryReceiver::onReceive");
    }
}
