package com.ixnotec.nci;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.util.Hashtable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Provides functions to manage placing outgoing calls that should not be captured.
 */
final class OutgoingCallManager
{
    private static final String TAG = "OutgoingCall" + Core.logTagSuffix;

    private static final Hashtable<String, Long> doNotCaptureUntil = new Hashtable<String, Long>();

    private static Context appContext = null;
    private static CallLogMonitor monitor = null;

    // Get the ball rolling.
    static void init(final Context context)
    {
        appContext = context.getApplicationContext();
        monitor = new CallLogMonitor();
    }

    // Add a phone number to the "do not capture" list for a given number of
    // milliseconds.
    static void doNotCapture(final String phoneNumber, final long millis)
    {
        Core.Logger.debug(TAG, "doNotCapture -- number: " + phoneNumber);

        doNotCaptureUntil.put(phoneNumber, System.currentTimeMillis() + millis);
    }

    private static void outgoingCall(final String phoneNumber, final long millis, boolean doNotLog, final String action)
    {
        final String convertedNumber =
            PhoneNumberUtils.convertKeypadLettersToDigits(phoneNumber);

        final String networkPortion = PhoneNumberUtils.extractNetworkPortion(convertedNumber);
        final String postDialPortion = PhoneNumberUtils.extractPostDialPortion(convertedNumber);

        Core.Logger.debug(TAG, "outgoingCall -- converted number: " + networkPortion + postDialPortion);

        doNotCapture(networkPortion + postDialPortion, millis);

        final Intent intent = new Intent();
        intent.setAction("com.ixnotec.nci.intent.action.DO_NOT_INTERCEPT");
        intent.putExtra("com.ixnotec.nci.DO_NOT_INTERCEPT.extra.NUMBER", networkPortion + postDialPortion);
        intent.putExtra("com.ixnotec.nci.DO_NOT_INTERCEPT.extra.TIMEOUT", millis);

        final Concluder receiver = new Concluder(action);
        appContext.sendOrderedBroadcast(intent, null, receiver, null, Activity.RESULT_OK, null, null);

        SkuManager.recordEvent(3, new String[]{networkPortion + postDialPortion});

        if (doNotLog) {
            monitor.setLastDialedNumber(networkPortion);
        }
    }

    static void placeCall(final String phoneNumber, boolean doNotLog, final long doNotCaptureDuration)
        throws com.ixnotec.nci.ConfigException
    {
        Core.checkInitialized();

        if (!Core.hasPermission(Manifest.permission.CALL_PHONE)) {
            throw new ConfigException("placeCall requires permission: android.permission.CALL_PHONE");
        }

        if (doNotLog) {

            // Android version 4.1 (API 16) requires WRITE_CALL_LOG permission
            // to programmatically remove an item from the call log.

            if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT &&
                Build.VERSION_CODES.JELLY_BEAN <= appContext.getApplicationInfo().targetSdkVersion)
            {
                Core.Logger.debug(TAG, "placeCall -- doNotLog, checking for WRITE_CALL_LOG permission");

                if (!Core.hasPermission(Manifest.permission.WRITE_CALL_LOG)) {
                    throw new ConfigException("placeCall with doNotLog true requires permission: android.permission.WRITE_CALL_LOG");
                }
            }
            else
            {
                Core.Logger.debug(TAG, "placeCall -- doNotLog, checking for WRITE_CONTACTS permission");

                if (!Core.hasPermission(Manifest.permission.WRITE_CONTACTS)) {
                    throw new ConfigException("placeCall with doNotLog true requires permission: android.permission.WRITE_CONTACTS");
                }
            }
        }

        outgoingCall(phoneNumber, doNotCaptureDuration, doNotLog, Intent.ACTION_CALL);
    }

    // Indicates whether a phone number is in the "do not capture" list and is
    // still within its "pass-through" period.
    static boolean shouldNotCapture(final String phoneNumber)
    {
        final Long allowedUntil = doNotCaptureUntil.get(phoneNumber);
        final boolean result = (allowedUntil != null &&
                                allowedUntil > System.currentTimeMillis());

        Core.Logger.debug(TAG, "shouldNotCapture -- number: " + phoneNumber + ", result: " + result);

        return result;
    }

    private static class Concluder extends BroadcastReceiver
    {
        final String action;

        Concluder(final String action) { super(); this.action = action; }

        @Override public void onReceive(final Context context, final Intent intent)
        {
            final String phoneNumber = intent.getStringExtra("com.ixnotec.nci.DO_NOT_INTERCEPT.extra.NUMBER");

            final String encodedNumber = Uri.encode(phoneNumber);

            Core.Logger.debug(TAG, "Concluder.onReceive -- number: " + phoneNumber + ", encodedNumber: " + encodedNumber);

            final Intent call = new Intent(action, Uri.parse("tel:" + encodedNumber));
            call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(call);
        }
    }

    private static class CallLogMonitor extends ContentObserver
    {
        private String lastNumber = null;
        private long lastDialedTime = 0L;
        private boolean registered = false;

        private final Executor executor = Executors.newSingleThreadExecutor();

        CallLogMonitor()
        {
            super(new Handler(Looper.getMainLooper()));
        }

        synchronized void register()
        {
            if (registered) return;

            final ContentResolver contentResolver = appContext.getContentResolver();

            contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, this);

            registered = true;
        }

        void setLastDialedNumber(final String number)
        {
            Core.Logger.debug(TAG, "CallLogMonitor::setLastDialedNumber - " + number);

            register();

            lastNumber = number;
            lastDialedTime = System.currentTimeMillis();
        }

        @Override
        public void onChange(boolean selfChange)
        {
            if (lastNumber != null) {
                executor.execute(new CallLogClearer(lastNumber, lastDialedTime, appContext));
                lastNumber = null;
            }
        }
    }

    private static class CallLogClearer implements Runnable
    {
        private String  number;
        private long    dateThreshold;
        private Context context;

        CallLogClearer(final String number, final long dateThreshold, final Context context)
        {
            this.number        = number;
            this.dateThreshold = dateThreshold;
            this.context       = context;
        }

        @Override
        public void run()
        {
            // Try to remove the outgoing call from the call log.

            try {
                final ContentResolver contentResolver = context.getContentResolver();

                final String whereClause = CallLog.Calls.NUMBER + "=? AND " +
                                           CallLog.Calls.TYPE + "=? AND " +
                                           CallLog.Calls.DATE + ">?";

                final String[] whereArgs = { number, String.valueOf(CallLog.Calls.OUTGOING_TYPE), String.valueOf(dateThreshold) };

                final int numberOfRowsDeleted = contentResolver.delete(CallLog.Calls.CONTENT_URI, whereClause, whereArgs);

                Core.Logger.debug(TAG, "CallLogClearer -- rows deleted: " + numberOfRowsDeleted);
            }
            catch (final SQLException ex) {
                Log.e("NCI", "OutgoingCall -- Failure clearing call log entry: " + ex.getMessage());
            }
        }
    }
}
