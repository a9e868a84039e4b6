/*
 * Wraps one intercept rule as a JSONObject, filled either from a database Cursor whose columns
 * follow COLUMNS or from a ready JSON object. List fields such as carriers and device types are
 * stored in the database as tab-and-comma joined text. convertStringToJSONArray turns that text
 * into a JSONArray, and convertJSONArrayToString does the reverse. checkTargetRecord decides
 * whether the rule applies by chaining the DNIS, carrier, device and time-window checks. Each
 * check reads fields through getString or getJSONArray, which return null for missing keys. The
 * settings version is fetched from MSBridge and cached.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.quadenia.mobileselectsdk.network.DateUtils;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * インターセプトレコード
 */
public class InterceptRecord {
	/**
	 * Each key is used both as a column name in COLUMNS and as the field name inside the JSON
	 * object.
	 */
	private static final String keyId = "id";
	private static final String keyApplicationId = "application_id";
	private static final String keyInterceptGroupId = "intercept_group_id";
	private static final String keyCarrier = "carrier";
	private static final String keyCorporateId = "corporateid";
	private static final String keyDnis = "dnis";
	private static final String keyDeviceType = "device_type";
	private static final String keyExceptionDeviceType = "exception_device_type";
	private static final String keyAction = "action";
	private static final String keyFrom = "from";
	private static final String keyUntil = "until";
	private static final String keyRegistered = "inserted";
	private static final String keyInserted = "inserted";
	private static final String keyUpdated = "updated";
	private static final String keyPermit = "permit";
	private static final String keyDisplayDisable = "displayDisable";
	private static final String keyDisplayDisableNot = "displayDisableNot";
	private static final String keyPermitMessage = "permitMessage";
	private static final String keyDownloadTimeout = "download_timeout";
	private static final String keyDisplayAppIntroduction = "displayAppIntroduction";
	private static final String keyCanGetUserPhoneNumber = "canGetUserPhoneNumber";

	/**
	 * Order matters: the Cursor constructor reads columns by index in exactly this order, so
	 * adding or moving an entry means changing those indices too. "from" is wrapped in brackets
	 * because it is an SQL keyword and SQLite accepts [name] as a quoted identifier; the JSON key
	 * stays plain "from".
	 */
	public static final String[] COLUMNS = new String[] {
			keyId, // 0
			keyApplicationId, keyInterceptGroupId, keyCarrier, keyCorporateId, keyDnis,
			keyDeviceType, keyExceptionDeviceType, keyAction, "[" + keyFrom + "]", keyUntil,
			keyRegistered, keyInserted, keyUpdated, keyPermit, keyDisplayDisable,
			keyDisplayDisableNot, keyPermitMessage, keyDownloadTimeout, keyDisplayAppIntroduction,
			keyCanGetUserPhoneNumber };
	// keyID: 0, keyApplicationId: 1, keyInterceptGroupId: 2, keyCarrier: 3,
	// keyCorporateId: 4, keyDnis: 5,
	// keyDeviceType: 6, keyExceptionDeviceType: 7, keyAction: 8,
	// keyFrom: 9, keyUntil: 10,
	// keyRegistered: 11, keyInserted: 12, keyUpdated: 13, keyPermit: 14,
	// keyDisplayDisable: 15,
	// keyDisplayDisableNot: 16, keyPermitMessage: 17, keyDownloadTimeout: 18, keyDisplayAppIntroduction: 19,
	// keyCanGetUserPhoneNumber: 20

	String settingsVersion = null;
	/**
	 * Backing store for every getter; it is non-null after either constructor unless a null object
	 * is passed in.
	 */
	private JSONObject json;

	/**
	 * コンストラクタ Json以外をjsonに変換
	 *
	 * @param cursor
	 */
	public InterceptRecord(Cursor cursor) {
		// Called for its side effect of filling the settingsVersion cache.
		getSettingsVersion();
		json = new JSONObject();
		try {
			json.put(keyId, cursor.getString(0));
			json.put(keyApplicationId, cursor.getString(1));
			json.put(keyInterceptGroupId, cursor.getString(2));
			// An empty list column becomes null from convertStringToJSONArray, and org.json's put
			// with a null value stores no key. The matching getter then returns null, and the
			// check treats the list as unrestricted.
			json.put(keyCarrier, convertStringToJSONArray(cursor.getString(3)));
			json.put(keyCorporateId, cursor.getString(4));
			json.put(keyDnis, cursor.getString(5));
			json.put(keyDeviceType, convertStringToJSONArray(cursor.getString(6)));
			json.put(keyExceptionDeviceType, convertStringToJSONArray(cursor.getString(7)));
			json.put(keyAction, cursor.getString(8));
			json.put(keyFrom, cursor.getString(9));
			json.put(keyUntil, cursor.getString(10));
			json.put(keyRegistered, cursor.getString(11));
			json.put(keyInserted, cursor.getString(12));
			json.put(keyUpdated, cursor.getString(13));
			json.put(keyPermit, cursor.getString(14));
			json.put(keyDisplayDisable, cursor.getString(15));
			json.put(keyDisplayDisableNot, cursor.getString(16));
			json.put(keyPermitMessage, cursor.getString(17));
			json.put(keyDownloadTimeout, cursor.getString(18));
			json.put(keyDisplayAppIntroduction, cursor.getString(19));
			json.put(keyCanGetUserPhoneNumber, cursor.getString(20));

		} catch (Exception e) {
			// Any failure, including a Cursor with fewer than 21 columns, discards the partial
			// data, so every getter returns null rather than a half-filled record.
			json = new JSONObject();
			Logger.printStackTrace(e);
		}

	}

	/**
	 * コンストラクタ
	 */
	public InterceptRecord(JSONObject json) {
		getSettingsVersion();
		this.json = json;

	}

	/**
	 * Joins non-empty elements as tab, value, tab, comma, so ["a","b"] gives "\ta\t,\tb\t,".
	 * Elements that fail to read or are empty are skipped, and an empty result returns null rather
	 * than an empty string.
	 */
	public static String convertJSONArrayToString(JSONArray arr) {
		StringBuilder carrierString = new StringBuilder();
		for (int i = 0, l = arr.length(); i < l; i++) {
			String tmp = null;
			try {
				tmp = arr.getString(i);
			} catch (JSONException e) {
				Logger.printStackTrace(e);
			}

			if (tmp != null && tmp.length() > 0) {
				carrierString.append(String.format("\t%s\t,", tmp));
			}
		}
		if (carrierString.length() > 0) {
			return carrierString.toString();
		}
		return null;
	}

	/**
	 * Inverse of convertJSONArrayToString: splits on commas, strips tabs and drops blank pieces.
	 * "\ta\t,\tb\t," yields ["a","b"], since split discards the trailing empty piece. Returns
	 * null, not an empty array, for null or all-blank input.
	 */
	public static JSONArray convertStringToJSONArray(String str) {
		JSONArray arr = new JSONArray();
		if (str != null) {
			String[] carrierArray = str.split(",");
			for (int i = 0; i < carrierArray.length; i++) {
				String tmp = carrierArray[i].replace("\t", "");
				if (!tmp.trim().isEmpty()) {
					arr.put(tmp);
				}
			}
		}
		return (arr.length() > 0) ? arr : null;
	}

	/**
	 * Checks run in the order DNIS, carrier, excluded device, allowed device, then the current
	 * time. The exclusion list is tested before the allowed list, so a model on both lists is
	 * rejected.
	 */
	public boolean checkTargetRecord(String dnis, String carrier, String deviceType) {
		if (!isDNIS(dnis)) {
			return false;
		}

		if (!isCarrier(carrier)) {
			return false;
		}

		if (isExceptionDeviceType(deviceType)) {
			return false;
		}

		if (!isDeviceType(deviceType)) {
			return false;
		}

		if (!isBetweenFromToUntil(System.currentTimeMillis())) {
			return false;
		}

		return true;
	}

	public String getAction() {
		return getString(keyAction);
	}

	public String getApplicationID() {
		return getString(keyApplicationId);
	}

	public String getCanGetUserPhoneNumber() {
		return getString(keyCanGetUserPhoneNumber);
	}

	public JSONArray getCarrier() {
		return getJSONArray(keyCarrier);
	}

	public String getCorporateid() {
		return getString(keyCorporateId);
	}

	public String getDNIS() {
		return getString(keyDnis);
	}

	public JSONArray getDeviceType() {
		return getJSONArray(keyDeviceType);
	}

	/**
	 * Reads the displayDisable field through the neutral-button alias.
	 */
	public String getDisplayDisable() {
		return getNeutralButton();
	}

	public String getDisplayDisableNot() {
		return getNegativeButton();
	}

	public String getDisplayAppIntroduction() { return getString(keyDisplayAppIntroduction);
	}

	/**
	 * Only the integer 1 is true. The stored text must parse as an integer, or Integer.valueOf
	 * throws NumberFormatException, and a null field throws too.
	 */
	public boolean getDisplayDisableToBoolean() {
		int n = Integer.valueOf(getDisplayDisable());
		return (n == 1) ? true : false;
	}

	public String getDownloadTimeout() {
		return getString(keyDownloadTimeout);
	}

	/**
	 * Same parsing rule as the boolean getters: a non-numeric or missing value throws.
	 */
	public int getDownloadTimeoutToInt() {
		return Integer.valueOf(getDownloadTimeout());
	}

	public JSONArray getExceptionDeviceType() {
		return getJSONArray(keyExceptionDeviceType);
	}

	public String getFrom() {
		return getString(keyFrom);
	}

	public long getFromToLong() {
		return DateUtils.getLongFromDateString(getFrom());
	}

	public String getID() {
		return getString(keyId);
	}

	public String getInserted() {
		return getString(keyInserted);
	}

	public long getInsertedToLong() {
		return DateUtils.getLongFromDateString(getInserted());
	}

	public String getInterceptGroupID() {
		return getString(keyInterceptGroupId);
	}

	/**
	 * Returns the intercept group ID, not the record's own id field.
	 */
	public String getInterceptID() {
		return getInterceptGroupID();
	}

	/**
	 * Missing keys and JSON null both give null instead of throwing.
	 */
	public JSONArray getJSONArray(String key) {
		try {
			if (json.has(key) && !json.isNull(key)) {
				return json.getJSONArray(key);
			}
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}
		return null;
	}

	public String getNegativeButton() {
		return getString(keyDisplayDisableNot);
	}

	public String getNeutralButton() {
		return getString(keyDisplayDisable);
	}

	/**
	 * Reads the permit field through the positive-button alias.
	 */
	public String getPermit() {
		return getPositiveButton();
	}

	public String getPermitMessage() {
		return getString(keyPermitMessage);
	}

	public boolean getPermitToBoolean() {
		int n = Integer.valueOf(getPermit());
		return (n == 1) ? true : false;
	}

	public String getPositiveButton() {
		return getString(keyPermit);
	}

	public String getRegistered() {
		return getString(keyRegistered);
	}

	public long getRegisteredToLong() {
		return DateUtils.getLongFromDateString(getRegistered());
	}

	public String getSettingsVersion() {
		// Cached once non-null. If MSBridge has no settings yet, null is returned without caching,
		// so a later call retries.
		if(settingsVersion == null) {
			SettingsLoader settings = MSBridge.getSettingsInstance();

			if (!(settings instanceof SettingsLoader)) {
				return null;
			}
			settingsVersion = settings.getVersion();
		}
		return settingsVersion;
	}

	public String getString(String key) {
		try {
			if (json.has(key) && !json.isNull(key)) {
				return json.getString(key);
			}
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}
		return null;
	}

	public String getUntil() {
		return getString(keyUntil);
	}

	public long getUntilToLong() {
		return DateUtils.getLongFromDateString(getUntil());
	}

	public String getUpdated() {
		return getString(keyUpdated);
	}

	public long getUpdatedToLong() {
		return DateUtils.getLongFromDateString(getUpdated());
	}

	/**
	 * A negative bound counts as unset, and both ends are inclusive. With from 100, until -1 and
	 * time 150, only the lower bound applies and the result is true. With both bounds negative,
	 * any time matches.
	 */
	public boolean isBetweenFromToUntil(long timeMilli) {
		long time1Millis = getFromToLong();
		long time2Millis = getUntilToLong();
		long timeMillis = timeMilli;

		if (time1Millis >= 0 && time2Millis >= 0) {
			if (time1Millis <= timeMillis && timeMillis <= time2Millis) {
				return true;
			}
		} else if (time1Millis >= 0) {
			if (time1Millis <= timeMillis) {
				return true;
			}
		} else if (time2Millis >= 0) {
			if (timeMillis <= time2Millis) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * No carrier list means the rule applies to every carrier. The loop has no break, and a read
	 * error ends the scan while keeping any match already found.
	 */
	public boolean isCarrier(String carrier) {
		JSONArray jsonArray = getCarrier();
		if (!(jsonArray instanceof JSONArray)) {
			return true;
		}
		boolean isEquals = false;
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				if (carrier.equals(jsonArray.getString(i))) {
					isEquals = true;
				}
			}
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}
		Logger.logDebug(InterceptRecord.class.getSimpleName(),
				String.format("carrier: %s, equals: %b", carrier, isEquals));
		return isEquals;
	}

	/**
	 * Exact, case-sensitive match against the record's dnis; a record without one never matches.
	 */
	public boolean isDNIS(String dnis) {
		return dnis.equals(getDNIS());
	}

	/**
	 * A missing device list allows every model; otherwise the model must equal one entry.
	 */
	public boolean isDeviceType(String model) {
		JSONArray jsonArray = getDeviceType();
		if (!(jsonArray instanceof JSONArray)) {
			return true;
		}
		boolean isEquals = false;
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				if (model.equals(jsonArray.getString(i))) {
					isEquals = true;
				}
			}
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}
		Logger.logDebug(InterceptRecord.class.getSimpleName(),
				String.format("model: %s, equals: %b", model, isEquals));
		return isEquals;
	}

	/**
	 * Opposite default to isDeviceType: a missing exclusion list excludes nothing, so this returns
	 * false.
	 */
	public boolean isExceptionDeviceType(String model) {
		JSONArray jsonArray = getExceptionDeviceType();
		if (!(jsonArray instanceof JSONArray)) {
			return false;
		}
		boolean isEquals = false;
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				if (model.equals(jsonArray.getString(i))) {
					isEquals = true;
				}
			}
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}
		Logger.logDebug(InterceptRecord.class.getSimpleName(),
				String.format("model: %s, equals: %b", model, isEquals));
		return isEquals;
	}
}
