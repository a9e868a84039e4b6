/*
 * Records and sends a stop-interception log. logStopInterception builds one record, adds it,
 * writes the file and then triggers InterceptStopLogSender. The five-argument buildRecord fills in
 * carrier, IMEI, model and IMSI from EncryptedDeviceInfo plus the stored GCM registration id, then
 * calls the varargs overload. That overload escapes the values, adds a timestamp in seconds and
 * parses the template. getFileName can be overridden, so a subclass can keep the same records in
 * another file.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.quadenia.mobileselectsdk.network.Logger;

public class StopInterceptLog extends JsonFileStore {

    /**
     * The date is formatted with %d inside quotes, so it is stored as a string.
     */
    private static final String logFormat = "{'application_id':'%s','carrier':'%s','imei':'%s','intercept_file_version':'%s','library_sdk_version':'%s','model':'%s','performance_application_id':'%s','imsi':'%s','gcm_regist_id':'%s','dnis':'%s','date':'%d'}";

    protected static String getStopInterceptLogJson() {
        return "stopintercept_log.json";
    }

    protected static void logStopInterception(String applicationId, String interceptFileVersion, String librarySdkVersion, String performanceId, String dnis) {
        StopInterceptLog log = new StopInterceptLog();
        log.addLogging(log.buildRecord(applicationId, interceptFileVersion, librarySdkVersion, performanceId, dnis));
        // The file is written before the sender is triggered.
        log.writeJson();
        InterceptStopLogSender.send();
    }

    @Override
    protected String getFileName() {
        return getStopInterceptLogJson();
    }

    /**
     * A call with exactly five strings picks this overload over the varargs one, because Java
     * tries fixed arity first; a call with ten strings picks the varargs one.
     */
    protected JSONObject buildRecord(String applicationId, String interceptFileVersion, String librarySdkVersion, String performanceId, String dnis) {
        EncryptedDeviceInfo info = new EncryptedDeviceInfo(true);
        return buildRecord(applicationId, info.getCarrier(), info.getIMEI(), interceptFileVersion, librarySdkVersion, info.getModel(),
                performanceId, info.getIMSI(), SdkPreferences.getGCMRegistrationID(), dnis);
    }

    /**
     * Needs 10 parameters in format order. The values are escaped, so a quote in one still
     * parses.
     */
    protected JSONObject buildRecord(String... params) {
        JSONObject json = null;
        params = escape(params);
        String data = String.format(logFormat, params[0], params[1], params[2], params[3], params[4],
                params[5], params[6], params[7], params[8], params[9],
                ((int) (System.currentTimeMillis() / 1000)));
        try {
            json = new JSONObject(data);
        } catch (JSONException je) {
            Logger.printStackTrace(je);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return json;
    }

}
