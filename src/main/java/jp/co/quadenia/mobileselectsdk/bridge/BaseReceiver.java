/*
 * Base class for the SDK's broadcast receivers: ensureRegistered calls registerNCI only when the
 * stored permission flag is false, and returns the flag as it was read before that call.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.content.BroadcastReceiver;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;

abstract class BaseReceiver extends BroadcastReceiver {
    BaseReceiver() {
    }

    static boolean ensureRegistered() {
        boolean registered = SdkPreferences.getPermissionBoolean(null);
        if (!registered) {
            QuadeNiaSDKFacade.registerNCI();
        }
        return registered;
    }
}
