/*
 * Key listener for the WebView that logs the release of the back key and resets the host
 * controller's counters.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.view.KeyEvent;
import android.view.View;

import jp.co.quadenia.mobileselectsdk.network.Logger;

class SmartIVRKeyListener implements View.OnKeyListener {
    final SmartIVRController host;

    SmartIVRKeyListener(SmartIVRController hostObject) {
        this.host = hostObject;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Checking ACTION_UP makes one back press reset the counters once, not on both key down
        // and key up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            Logger.logDebug(SmartIVRController.logTag, String.format("WebView.onKey(%d:%s)", event.getKeyCode(), event.toString()));

            this.host.resetCounters();
        }

        // Returning false leaves the event unconsumed, so the WebView still handles the back key.
        return false;
    }
}
