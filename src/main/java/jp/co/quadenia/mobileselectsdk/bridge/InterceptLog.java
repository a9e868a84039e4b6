/*
 * Stores intercept log records in the JSON file named by getInterceptLogJson. createRecord adds
 * carrier, IMEI, model and IMSI from EncryptedDeviceInfo to the caller's values. It passes all
 * twelve, in template order, to buildRecord, which fills the single-quoted template, appends a
 * timestamp and parses the text into a JSONObject.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.quadenia.mobileselectsdk.network.Logger;

public class InterceptLog extends JsonFileStore {

    /**
     * Uses single quotes, which the org.json parser accepts; buildRecord escapes the values. The
     * 13th field is seconds since the epoch.
     */
    private static final String logFormat = "{'application_id':'%s','call_number':'%s','carrier':'%s','content':'%s','imei':'%s','intercept_file_version':'%s','intercept_number':'%s','intercept_type':'%s','library_sdk_version':'%s','model':'%s','performance_application_id':'%s','imsi':'%s','date':'%d'}";

    public static String getInterceptLogJson() {
        return "intercept_log.json";
    }

    @Override
    protected String getFileName() {
        return getInterceptLogJson();
    }

    /**
     * Reads params[0] to params[11] after escaping and outside the try, so a shorter array is not
     * caught here; a parse failure is only logged and returns null.
     */
    protected JSONObject buildRecord(String... params) {
        JSONObject json = null;
        params = escape(params);
        String data = String.format(logFormat, params[0], params[1], params[2], params[3], params[4],
                params[5], params[6], params[7], params[8], params[9], params[10], params[11],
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

    public JSONObject createRecord(String applicationId, String callNumber, String content, String interceptFileVersion,
                                   String interceptNumber, String interceptType, String librarySdkVersion, String performanceApplicationId) {
        final EncryptedDeviceInfo ei = new EncryptedDeviceInfo(true);
        // The order must match logFormat: device values go third (carrier), fifth (IMEI), tenth
        // (model) and twelfth (IMSI).
        return buildRecord(applicationId, callNumber, ei.getCarrier(), content, ei.getIMEI(), interceptFileVersion,
                interceptNumber, interceptType, librarySdkVersion, ei.getModel(), performanceApplicationId, ei.getIMSI());
    }
}
