/*
 * Non-cancellable progress dialog that shows itself when built and closes itself after a delay. A
 * background thread sleeps for the delay. If the dialog is still showing and a Handler was given,
 * it sends an empty message with what 0. It then dismisses the dialog.
 */
package jp.co.quadenia.quadenia;

import android.content.Context;
import android.os.Handler;

import jp.co.quadenia.mobileselectsdk.network.Logger;
import jp.co.quadenia.mobileselectsdk.smartivr.ProgressDialog;

class InterceptProgressDialog extends ProgressDialog implements Runnable {

    static final String TAG = InterceptProgressDialog.class.getSimpleName();

    Thread thread = null;
    long delayMillis = 0;
    Handler handler = null;

    protected InterceptProgressDialog(Context context, long delay, Handler hdl) {
        super(context);
        setCancelable(false);
        show();
        // Both fields are set before thread.start(), which makes them visible to run on the new
        // thread.
        delayMillis = delay;
        handler = hdl;
        thread = new Thread(this);
        thread.start();
    }

    protected static InterceptProgressDialog create(Context context, long delay, Handler hdl) {
        return new InterceptProgressDialog(context, delay, hdl);
    }

    @Override
    public void run() {
        try {
            Logger.logDebug(TAG, String.format("delay(%d) start!!", delayMillis));
            Thread.sleep(delayMillis);
        } catch(InterruptedException e) {
            Logger.printStackTrace(e);
        }
        // An interrupted sleep is only logged, so the signal and the dismissal then come early.
        Logger.logDebug(TAG, String.format("delay end..."));
        if(isShowing() && handler != null)
        {
            try {
                handler.sendEmptyMessage(0);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
        dismiss();
    }
}
