/*
 * Loads intercept rules from the signed configuration into the intercepts table.
 * applyInterceptConfig returns early in two cases: when an external config has been loaded, or
 * when the MD5 of the signed config asset equals the stored hash. Otherwise, while holding the
 * database lock, it clears the table, parses the given JSON and records the new hash.
 * parseInterceptConfig validates each app and intercept, builds one row per intercept, and inserts
 * the rows only after the whole config has been read.
 */
package com.ixnotec.nci;

import android.content.ContentValues;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AssetConfigParser {

	private static final String tag = "AssetConfig" + Core.logTagSuffix;

	/**
	 * A missing key yields an empty object, so a config without "config" parses to no rows instead
	 * of failing.
	 */
	private static JSONObject getObjectOrEmpty(JSONObject jo, String name) throws JSONException
	{
		if (jo.has(name))
		{
			return jo.getJSONObject(name);
		}
		return new JSONObject();
	}

	/**
	 * The elapsed time is logged in the finally block, so it is also logged when applying the
	 * config throws.
	 */
	static void initialize(JSONObject joSignedConfig)
	{
		if (joSignedConfig == null)
		{
			throw new IllegalArgumentException("joSignedConfig parameter must not be null");
		}

		Core.Logger.debug(tag, "initialize");
		long timer = System.currentTimeMillis();
		try
		{
			applyInterceptConfig(joSignedConfig);
		}
		finally
		{
			long diff = System.currentTimeMillis() - timer;
			Core.Logger.debug(tag, "initialize -- elapsed time: " + diff);
		}
	}

	static boolean isLaunchType(String type)
	{
		return ("launchAndEndCall".equals(type)
				|| "launchAtCallBegin".equals(type)
				|| "launchAtCallEnd".equals(type));
	}

	private static JSONArray getArrayOrEmpty(JSONObject jo, String name) throws JSONException
	{
		if (jo.has(name))
		{
			return jo.getJSONArray(name);
		}
		return new JSONArray();
	}

	static void applyInterceptConfig(JSONObject joConfig)
	{
		try
		{
			Core.Logger.debug(tag, "getInterceptConfig");
			// ConfigLoader.loadConfig sets this flag after it stores rows from a stream, so from
			// then on the bundled config no longer replaces them.
			boolean hasExternalConfig = DataStore.getBoolean("AssetConfig_HasExternalConfig", false);
			if (hasExternalConfig)
			{
				return;
			}

			String configFilename = Core.getSignedConfigFile();

			String hash = AssetReader.getAssetHash(configFilename);

			if (hash == null)
			{
				throw new NciException("AssetConfig -- configuration failure, unable to retrieve hash for asset: "
						+ configFilename);
			}

			String statedValue = DataStore.getString("SignedConfigHash");
			// With no stored hash the comparison is false, so the first run processes the config.
			if (hash.equals(statedValue) )
			{
				return;
			}

			synchronized (NciDatabaseHelper.getLock())
			{
				Core.Logger.debug(tag, "getInterceptConfig -- Hash value doesn't match stored value, "
						+ "processing new intercept config");
				NciDatabaseHelper.clearInterceptsTable();
				parseInterceptConfig(joConfig);
				// The hash is saved only after parsing succeeds, so a failed parse leaves the old
				// hash and the next call tries again.
				DataStore.putString("SignedConfigHash", hash);
			}
		}
		catch (Throwable t)
		{
			// passes the checked NciException on undeclared
			throw sneakyThrow(t);
		}
	}

	static void parseInterceptConfig(JSONObject joConfig) throws NciException
	{
		Core.Logger.debug(tag, "parseInterceptConfig");

		Vector<ContentValues> cvis = new Vector<>();
		try
		{
			JSONObject configObject = getObjectOrEmpty(joConfig, "config");

			JSONArray appsArray = getArrayOrEmpty(configObject, "listOfApps");
			int appsArrayLength = appsArray.length();

			for (int idx = 0; idx < appsArrayLength; ++idx)
			{
				JSONObject appObject = appsArray.getJSONObject(idx);

				String appCode = appObject.getString("applicationCode");
				String launchStr = appObject.getString("launchString");
				if (!Core.isValidRoute(launchStr))
				{
					throw new NciException("AssetConfig -- failure parsing configuration, invalid launch string: "
							+ launchStr);
				}
				// Splitting on the slash separates package and activity, e.g.
				// "com.example.app/.Main" gives "com.example.app" and ".Main".
				String[] lsParts = launchStr.split("/");
				String pkg = lsParts[0];
				String activity = lsParts[1];

				JSONArray interceptsArray = appObject.getJSONArray("intercepts");
				int interceptsArrayLength = interceptsArray.length();

				for (int i = 0; i < interceptsArrayLength; ++i)
				{
					JSONObject interceptObject = interceptsArray.getJSONObject(i);

					String phoneNumber = interceptObject.getString("phoneNumber");
					phoneNumber = Core.extractNetworkPortion(phoneNumber);
					if ("".equals(phoneNumber))
					{
						throw new NciException("AssetConfig -- failure parsing configuration, "
								+ "empty phone number is not allowed");
					}

					String params = interceptObject.getString("params");

					// An intercept without interceptType defaults to launchAndEndCall; a present
					// but unknown value is rejected.
					String interceptType = interceptObject.optString("interceptType", "launchAndEndCall");
					if (!isLaunchType(interceptType))
					{
						throw new NciException("AssetConfig -- failure parsing configuration, invalid intercept type: "
								+ interceptType);
					}

					ContentValues cv = NciDatabaseHelper.interceptValues(appCode, phoneNumber, pkg, activity, params, interceptType);
					cvis.add(cv);
				}
			}
		}
		catch (JSONException e)
		{
			// getString, getJSONArray and getJSONObject throw JSONException for a missing required
			// key, which becomes an NciException here.
			throw new NciException("AssetConfig -- failure parsing configuration", e);
		}

		// Rows are inserted in one call after the loops, so a config that fails validation inserts
		// none of its rows.
		NciDatabaseHelper.insertInterceptRows(cvis);
	}

	/**
	 * The cast to T is erased, so the throwable is rethrown unchanged without a throws clause; the
	 * return type lets callers write throw sneakyThrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
