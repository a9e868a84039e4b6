/*
 * Runnable that has its SmartIVRController unblock touch on that controller's own activity,
 * logging any exception so none escapes run.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import jp.co.quadenia.mobileselectsdk.network.Logger;

class UnblockTouchTask implements Runnable {
    final SmartIVRController host;

    UnblockTouchTask(final SmartIVRController host) {
        this.host = host;
    }

    @Override
    public void run() {
        try {
            this.host.unblockTouch(this.host.activity);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return;
    }
}
