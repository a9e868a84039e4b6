/*
 * Touch listener for the WebView that logs each finger-up event and resets the host controller's
 * counters.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.view.MotionEvent;
import android.view.View;

import jp.co.quadenia.mobileselectsdk.network.Logger;

class SmartIVRTouchListener implements View.OnTouchListener {
    final SmartIVRController host;

    SmartIVRTouchListener(SmartIVRController hostObject) {
        this.host = hostObject;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_UP counts, so one tap resets once rather than on every down and move event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Logger.logDebug(SmartIVRController.logTag, String.format("WebView.onTouch(%s)", event.toString()));

            this.host.resetCounters();
        }

        // Returning false lets the WebView still handle the touch.
        return false;
    }
}
