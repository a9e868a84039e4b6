package gcm.registration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.co.quadenia.mobileselectsdk.bridge.SdkPreferences;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * Push通知用IDの登録
 */
public class GcmRegistrar {
    private static final String TAG = GcmRegistrar.class.getSimpleName();

    // Push通知サービスが利用可能か
    private static boolean available = false;

    /**
     * Push通知用IDの登録を開始します。この版のアプリで登録済みの場合は何もしません。
     * The id is stored through SdkPreferences, so the SDK must already hold its context.
     * @param context コンテキスト
     * @param senderId 送信者ID
     */
    public static void initialize(Context context, String senderId) {
        available = false;
        if (!(context instanceof Context)) {
            return;
        }
        GoogleCloudMessaging gcm;
        try {
            gcm = GoogleCloudMessaging.getInstance(context);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return;
        }
        available = gcm instanceof GoogleCloudMessaging;
        if (!available) {
            return;
        }
        if (getRegistrationId(context).length() > 0) {
            Logger.logDebug(TAG, "initialize(): already registered");
            return;
        }
        // Registration talks to the push service, so it runs off the main thread.
        new RegisterTask(gcm, getAppVersion(context)).execute(senderId);
    }

    /**
     * Push通知サービスが利用可能かを返します。
     * @return 直前の initialize() でサービスが得られた場合 true
     */
    public static boolean isAvailable() {
        return available;
    }

    /**
     * A stored id counts only for the app version it was registered with; otherwise "".
     */
    private static String getRegistrationId(Context context) {
        String registrationId = SdkPreferences.getGCMRegistrationID();
        if (!(registrationId instanceof String) || registrationId.length() <= 0) {
            return "";
        }
        if (SdkPreferences.getGCMAppVersion() != getAppVersion(context)) {
            return "";
        }
        return registrationId;
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.printStackTrace(e);
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Registers, keeps the id with the app version, logs it and sends it to the server.
     */
    private static class RegisterTask extends AsyncTask<String, Void, String> {
        private final GoogleCloudMessaging gcm;
        private final int appVersion;

        RegisterTask(GoogleCloudMessaging gcm, int appVersion) {
            this.gcm = gcm;
            this.appVersion = appVersion;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return gcm.register(params[0]);
            } catch (IOException e) {
                Logger.logError(TAG, "register(): " + e.getMessage());
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String registrationId) {
            super.onPostExecute(registrationId);
            if (!(registrationId instanceof String) || registrationId.length() <= 0) {
                return;
            }
            Logger.logDebug(TAG, "registered: " + registrationId);
            SdkPreferences.setGCMRegistrationID(registrationId);
            SdkPreferences.setGCMAppVersion(appVersion);
            RegistIdUpdater.logRegistId(registrationId);
            RegistIdUpdater.send();
        }
    }
}
