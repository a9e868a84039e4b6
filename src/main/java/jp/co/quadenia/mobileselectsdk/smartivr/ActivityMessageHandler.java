/*
 * Handles messages for SmartIVRController: code 1 finishes the host's activity unless it is
 * already finishing, and any other code places a call through host.callPhone and returns that
 * method's result as the handled flag.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.os.Handler;
import android.os.Message;

import jp.co.quadenia.mobileselectsdk.network.Logger;

class ActivityMessageHandler implements Handler.Callback {
    final SmartIVRController host;

    ActivityMessageHandler(SmartIVRController owner) {
        host = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
            case 1:
                if (host.activity != null && !host.activity.isFinishing()) {
	                host.activity.finish();
                }
                break;
            default:
                return host.callPhone();
            }
        } catch (Exception e) {
            // Any exception is logged and reported as unhandled by returning false.
            Logger.printStackTrace(e);
            return false;
        }
        return true;
    }
}
