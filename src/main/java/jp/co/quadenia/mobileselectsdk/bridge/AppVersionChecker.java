/*
 * Fetches a JSON document with an application version from a fixed path on the SSL host. When that
 * version is non-empty, it hands the version, with a localized title and message, to the SDK
 * facade's update check. checkAppVersion is the entry point: it starts a request when forced or
 * when the stored next-check time has passed, and moves that time three months ahead. The static
 * versionCheckRunning flag is written through setProcessing and read by shouldSkip, so every
 * instance shares it. onPostExecute clears the flag after handling the response.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.content.Context;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.DateUtils;
import jp.co.quadenia.mobileselectsdk.network.HttpTransport;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * Checks the published application version.
 */
public class AppVersionChecker extends CachedSendTask {

    final static String TAG = AppVersionChecker.class.getSimpleName();
    /**
     * Computed once when the class is initialized, so a later change to the host info is not
     * picked up here.
     */
    static final String versionCheckUrl = HostConfig.getSSLHostInfo() + "/prein/quadenia_appVer.json";
    static boolean versionCheckRunning = false;

    @Override
    protected boolean clearCache() {
        return false;
    }

    @Override
    protected boolean setProcessing(boolean isRunning) {
        return versionCheckRunning = isRunning;
    }

    @Override
    protected boolean shouldSkip() {
        return versionCheckRunning;
    }

    static void checkAppVersion(final boolean execute) {
        long now = System.currentTimeMillis();
        long next = SdkPreferences.getNextCheckAppVersion();
        // A stored time of zero or less, or one already past, triggers a run; execute set to true
        // forces a run whatever the schedule says.
        if (execute || next <= 0 || next <= now) {
            new AppVersionChecker().execute(versionCheckUrl);
            // The next time is counted from now, when the request starts, not from when the
            // response arrives; Calendar.add clamps the day, so a call on the 31st lands on the
            // last day of a shorter target month.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(now);
            cal.add(Calendar.MONTH, 3);
            SdkPreferences.setNextCheckAppVersion(cal);
            Logger.logDebug(TAG, "CheckNextTimeAppVersion: " + DateUtils.getDateStringFromLong(cal.getTimeInMillis()));
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The status code of this task's own request.
        int statusCode = client.getStatusCode();
        // Any other status skips parsing, but the debug log and the flag reset below still run.
        if (statusCode == 200) {
            try {
                JSONObject json = new JSONObject(result);
                // getString throws JSONException when the key is missing; the catch below only
                // logs it.
                String newVersion = json.getString("appVersion");
                // The instanceof test only rules out null; an empty version string is ignored.
                if (newVersion instanceof String && newVersion.length() > 0) {
                    Context context = QuadeNiaSDKFacade.getApplicationContext();

                    Logger.showText(context, "appVersion: " + newVersion);

                    int resId = 0;

                    String title = "";
                    // A resource id of zero or less leaves the title empty, and an empty title or
                    // message skips the update check below.
                    resId = FileResources.getStringsResourceId("mssdk_notification_title_app_update");
                    if (resId > 0) {
                        title = context.getString(resId);
                    }

                    String message = "";
                    resId = FileResources.getStringsResourceId("mssdk_notification_message_app_update");
                    if (resId > 0) {
                        message = context.getString(resId);
                    }
                    if (title instanceof String && title.length() > 0 && message instanceof String && message.length() > 0) {
                        // No update check is made while the facade reports the service out.
                        if (!QuadeNiaSDKFacade.isServiceOut()) {
                            QuadeNiaSDKFacade.checkUpdate(newVersion, title, message);
                        }

                    }
                }
            } catch (JSONException e) {
                Logger.printStackTrace(e);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
        
        Logger.logDebug(TAG, String.format("onPostExecute(): status code(%d), result=%s", statusCode, result));
        
        
        // Cleared last, so shouldSkip lets the next request through only after this response is
        // handled.
        setProcessing(false);
    }

    @Override
    protected void onSendComplete() {
    }

    @Override
    protected boolean loadCachedData() {
        // The request body comes from HttpTransport.getDataParam rather than from a file, and
        // loading always reports success.
        postData = HttpTransport.getDataParam();
        return true;
    }

    @Override
    protected String getCachePath() {
        return null;
    }

    @Override
    protected boolean hasCachedFile() {
        return true;
    }
}
