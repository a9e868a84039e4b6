package jp.co.quadenia.quadenia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.quadenia.mobileselectsdk.network.Logger;

public class GcmIntentService extends IntentService {
    public final static int NOTIFICATION_ID = 1;

    private void logMessage(String s) {
    }

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final long DELAY_MSEC = 5000;
        final int LOOP_MAX = 5;
        final String TAG = "TechBoosterSample";
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                logMessage("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                logMessage("Deleted messages on server: " + extras.toString());
            // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // This loop represents the service doing some work.
                for (int i = 0; i < LOOP_MAX; i++) {
                    Logger.logInfo(TAG, "Working... " + (i + 1)
                            + "/" + LOOP_MAX + " @ " + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(DELAY_MSEC);
                    } catch (InterruptedException e) {
                    }
                }
                Logger.logInfo(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                logMessage("Received: " + extras.toString());
                Logger.logInfo(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
