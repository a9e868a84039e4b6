package jp.co.quadenia.mobileselectsdk.smartivr;

import android.os.Handler;
import android.os.Message;

import jp.co.quadenia.mobileselectsdk.network.Logger;

class ActivityMessageHandler implements Handler.Callback {
    final SmartIVRController activity;

    ActivityMessageHandler(SmartIVRController owner) {
        activity = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
            // what == 1 finishes the activity unless it is already finishing. Every other value
            // places the call.
            case 1:
                if (activity.activity != null && !activity.activity.isFinishing()) {
	                activity.activity.finish();
                }
                break;
            default:
                // The call's result is returned directly, so a false from callPhone tells the
                // Handler the message was not handled.
                return activity.callPhone();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return false;
        }
        return true;
    }
}
