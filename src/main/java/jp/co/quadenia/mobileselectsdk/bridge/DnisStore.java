/*
 * Keeps a persisted set of DNIS strings as a JSON object of the form {"dnis":[...]}, held in one
 * process-wide instance. The instance is built when the class loads and reads the saved text from
 * SdkPreferences at once. The static helpers addDnis, isDnisStored and removeDnis therefore all
 * work on that in-memory copy. Each successful add or remove writes the whole object back to
 * preferences and then sends a stop or restart log.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.Logger;

public class DnisStore {

	/**
	 * If building {"dnis":[]} throws, this stays an empty string, and loadData then falls through
	 * to an empty object.
	 */
	protected static final String defaultJson;
	static {
		String s = "";
		try {
			JSONObject json = new JSONObject();
			json.put("dnis",  new JSONArray());
			s = json.toString();
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}
		defaultJson = s;
	}

	/**
	 * Created eagerly, so the preferences read in the constructor happens when the class is first
	 * initialised.
	 */
	protected static DnisStore instance = new DnisStore();

	protected static DnisStore getInstance()
	{
		return instance;
	}

	protected static boolean addDnis(String dnis)
	{
		return getInstance().storeDnis(dnis);
	}

	protected static boolean isDnisStored(String dnis)
	{
           return getInstance().containsDnis(dnis);
	}

	protected static boolean removeDnis(String dnis)
	{
		return getInstance().deleteDnis(dnis);
	}

	private JSONObject dnisJson = null;

	public DnisStore()
	{
		loadData();
	}

	protected void loadData()
	{
        String data = SdkPreferences.getStopIntercept();

		// A null or empty saved value is replaced by the default, giving an empty list rather than
		// a parse error.
		if (!(data instanceof String) || data.length() <= 0)
		{
			data = defaultJson;
		}


		try {
			dnisJson = new JSONObject(data);
		} catch (JSONException e) {
			dnisJson = new JSONObject();
			Logger.printStackTrace(e);
		}
	}

	/**
	 * stopped true logs a stop and false logs a restart. applicationID is passed twice as the call
	 * requires. The settings instance must exist, or this throws.
	 */
	protected void reportDnisChange(String did, boolean stopped)
	{
		SettingsLoader settings = MSBridge
				.getSettingsInstance();
		String applicationID = settings.fetchApplicationId();
		String settingsVersion = settings.getVersion();

		if (stopped) {
			StopInterceptLog.logStopInterception(applicationID,
					settingsVersion,
					QuadeNiaSDKFacade.SDK_VERSION,
					applicationID,
					did);
		} else {
			RestartInterceptLog.logRestartInterception(applicationID,
					settingsVersion,
					QuadeNiaSDKFacade.SDK_VERSION,
					applicationID,
					did);
		}
	}

	protected boolean containsDnis(String did) {
		if (!(did instanceof String) || did.length() <= 0) {
			return false;
		}

		// Linear scan by exact string equality; an empty object, or one without "dnis", counts as
		// not stored.
		int l = (dnisJson instanceof JSONObject) ? dnisJson.length() : 0;
		if (!(l > 0)) {
			return false;
		}

		try {
			if (!dnisJson.has("dnis")) {
				return false;
			}
			JSONArray dnisJsonArray = dnisJson
					.getJSONArray("dnis");
			for (int i = 0; i < dnisJsonArray.length(); i++) {
				String str = dnisJsonArray.getString(i);
				if (str.equals(did)) {
					return true;
				}
			}
		} catch (JSONException e) {
			Logger.printStackTrace(e);
			return false;
		}

		return false;
	}

	protected void saveData()
	{
		// Only an object that holds a "dnis" key is persisted, so an empty object from a failed
		// load never overwrites the saved text.
		if (!(dnisJson instanceof JSONObject)) {
			return;
		}

		int l = (dnisJson instanceof JSONObject) ? dnisJson.length() : 0;
		if (!(l > 0)) {
			return;
		}

		if (!dnisJson.has("dnis")) {
			return;
		}

        SdkPreferences.setStopIntercept(dnisJson.toString());
	}

	protected boolean storeDnis(String did)
	{
		if (!(did instanceof String) || did.length() <= 0)
		{
			return false;
		}

		int l = (dnisJson instanceof JSONObject) ? dnisJson.length() : 0;
		try
		{
			// Without a "dnis" list the whole object is replaced, so any other keys it held are
			// dropped.
			if ((l > 0) && dnisJson.has("dnis"))
			{
				JSONArray dnisJsonArray = dnisJson.getJSONArray("dnis");
				l = dnisJsonArray.length();

				boolean isNew = true;
				for (int i = 0; i < l; i++)
				{
					String str = dnisJsonArray.getString(i);
					if (str.equals(did))
					{
						isNew = false;
						break;
					}
				}

				// A duplicate is not appended, but the method still saves, sends the stop log and
				// returns true, so callers cannot tell a new entry from an existing one.
				if (isNew)
				{
					dnisJsonArray.put(did);
					dnisJson.remove("dnis");
					dnisJson.put("dnis", dnisJsonArray);
				}
			}
			else
			{
				dnisJson = new JSONObject();
				JSONArray json = new JSONArray();
				json.put(did);
				dnisJson.put("dnis", json);
			}

			// Saving comes before reporting; reportDnisChange can throw outside the JSONException
			// catch, and in that case the new list is already persisted.
			saveData();
			reportDnisChange(did, true);
			return true;
		}
		catch (JSONException e)
		{
			Logger.printStackTrace(e);
			return false;
		}
	}

	protected boolean deleteDnis(String did)
	{
		if (!(did instanceof String) || did.length() <= 0) {
			return false;
		}

		int l = (dnisJson instanceof JSONObject) ? dnisJson.length() : 0;
		try {
			if ((l > 0) && dnisJson.has("dnis")) {
				// Copies every element except matches into a new array, so all copies of did go.
				// For ["a","b","a"], removing "a" gives l=3, ld=1 and the list ["b"].
				JSONArray jsonArray = new JSONArray();
				JSONArray dnisJsonArray = dnisJson
						.getJSONArray("dnis");
				l = dnisJsonArray.length();
				for (int i = 0; i < l; i++) {
					String str = dnisJsonArray.getString(i);
					if (!str.equals(did)) {
						jsonArray.put(str);
					}
				}

				int ld = jsonArray.length();
				boolean removed = (l > ld) ? true : false;

				// When nothing matched the list is left as is, yet the method still saves, logs a
				// restart and returns true.
				if (removed) {
					dnisJson.remove("dnis");
					dnisJson.put("dnis", jsonArray);
				}
			} else {
				dnisJson = new JSONObject();
				JSONArray json = new JSONArray();
				dnisJson.put("dnis", json);
			}

			saveData();
			reportDnisChange(did, false);
			return true;
		} catch (JSONException e) {
			Logger.printStackTrace(e);
			return false;
		}
	}
}
