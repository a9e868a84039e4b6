package jp.co.quadenia.mobileselectsdk.bridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * A JSON log cached in a file of the SDK's files directory, in the form
 * {"log_data":[record, ...]}. Records added with addLogging are kept until writeJson, which reads
 * the file again first, so records another writer put in the same file meanwhile are kept.
 */
public abstract class JsonFileStore {

    protected static final String KEY_LOG_DATA = "log_data";
    protected static final String KEY_TOTAL_RESULTS = "total_results";

    protected JSONObject json;
    private JSONArray pending = new JSONArray();

    public JsonFileStore() {
        readJson();
    }

    protected abstract String getFileName();

    /**
     * Loads the file into json. A missing, empty or unparsable file leaves an empty object and
     * returns false.
     */
    public boolean readJson() {
        this.json = new JSONObject();
        String data = FileResources.readFile(getFileName());
        if (data instanceof String) {
            data = data.trim();
        }
        if (!(data instanceof String) || data.length() <= 0) {
            return false;
        }
        try {
            this.json = new JSONObject(data);
            return true;
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return false;
    }

    /**
     * Escapes backslashes and single quotes, so that each value put between the single quotes of
     * a record format stays one string, whatever it holds. A null value stays null.
     */
    protected static String[] escape(String... values) {
        String[] escaped = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            escaped[i] = values[i] == null ? null : values[i].replace("\\", "\\\\").replace("'", "\\'");
        }
        return escaped;
    }

    /**
     * A null record (one that did not parse) is ignored and gives false.
     */
    public boolean addLogging(JSONObject record) {
        if (!(record instanceof JSONObject)) {
            return false;
        }
        this.pending.put(record);
        return true;
    }

    /**
     * Appends the added records to the records now in the file and writes it. With no record at
     * all nothing is written and false is returned. A stored "total_results" is kept in step.
     */
    public boolean writeJson() {
        readJson();
        try {
            JSONArray array = this.json.optJSONArray(KEY_LOG_DATA);
            if (!(array instanceof JSONArray)) {
                array = new JSONArray();
            }
            for (int i = 0; i < this.pending.length(); i++) {
                array.put(this.pending.get(i));
            }
            if (array.length() <= 0) {
                return false;
            }
            this.json.put(KEY_LOG_DATA, array);
            if (this.json.has(KEY_TOTAL_RESULTS)) {
                this.json.put(KEY_TOTAL_RESULTS, String.format("%d", array.length()));
            }
            if (!FileResources.writeFile(getFileName(), this.json.toString())) {
                return false;
            }
            this.pending = new JSONArray();
            return true;
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return false;
    }
}
