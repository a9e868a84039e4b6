package jp.co.quadenia.mobileselectsdk.smartivr;

import jp.co.quadenia.mobileselectsdk.network.Logger;

class RetryTask implements Runnable {
    final SmartIVRController host;

    RetryTask(final SmartIVRController host) {
        this.host = host;
    }

    @Override
    public void run() {
        try {
            this.host.keepScreenOff(this.host.activity);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return;
    }
}
