package jp.co.quadenia.quadenia;

import android.content.Context;
import android.os.Handler;

import jp.co.quadenia.mobileselectsdk.network.Logger;
import jp.co.quadenia.mobileselectsdk.smartivr.ProgressDialog;

class InterceptProgresDialog extends ProgressDialog implements Runnable {

    static final String TAG = InterceptProgresDialog.class.getSimpleName();

    Thread thread = null;
    long delayMillis = 0;
    Handler handler = null;

    protected InterceptProgresDialog(Context context, long delay, Handler hdl) {
        super(context);
        setCancelable(false);
        show();
        Context appContext = context.getApplicationContext();
        delayMillis = delay;
        handler = hdl;
        thread = new Thread(this);
        thread.start();
    }

    protected static InterceptProgresDialog create(Context context, long delay, Handler hdl) {
        return new InterceptProgresDialog(context, delay, hdl);
    }

    @Override
    public void run() {
        try {
            Logger.logDebug(TAG, String.format("delay(%d) start!!", delayMillis));
            Thread.sleep(delayMillis);
        } catch(InterruptedException e) {
            Logger.printStackTrace(e);
        }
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
