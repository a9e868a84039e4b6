package com.ixnotec.nci;

import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AudioAssetResolver {

	private static final String tag = "AssetAudio" + Core.logTagSuffix;
	
	/**
	 * Rebuilt by each parse; keys are lowercased, so "en-US" in the config is stored as "en-us".
	 */
	final static Hashtable<String, String> assetsByLocale = new Hashtable<>();

	/**
	 * Returns null and logs an error when no candidate is both defined and openable; a defined but
	 * unopenable candidate is logged and skipped.
	 */
	private static String resolveAudioAsset()
	{
		String result = null;
		String specificCandidate = null;
		String generalCandidate = null;

		// try specific locale
		String locale = Core.getLocaleTag();
		specificCandidate = assetsByLocale.get(locale);
		if (specificCandidate != null)
		{
			if (AssetReader.assetExists(specificCandidate))
			{
				result = specificCandidate;
			}
			else
			{
				Core.Logger.error("getAudioAssetForCurrentLocale -- Asset " + specificCandidate
						+ " for locale " + locale + " could not be opened");
			}
		}

		if (result == null)
		{
			// try locale without country
			String generalLocale = Core.getLanguage();
			generalCandidate = assetsByLocale.get(generalLocale);
			if (generalCandidate != null)
			{
				if (AssetReader.assetExists(generalCandidate))
				{
					result = generalCandidate;
				}
				else
				{
					Core.Logger.error("getAudioAssetForCurrentLocale -- Asset " + generalCandidate
							+ " for locale " + generalLocale + " could not be opened");
				}
			}

			if (result == null)
			{
				// try generic file
				String fallback = assetsByLocale.get("other");
				if (fallback != null)
				{
					if (AssetReader.assetExists(fallback))
					{
						result = fallback;
					}
					else
					{
						Core.Logger.error("getAudioAssetForCurrentLocale -- Fallback asset " + fallback
								+ " could not be opened");
					}
				}

				if (result == null)
				{
					Core.Logger.error("getAudioAssetForCurrentLocale -- A playable Asset Audio file was not defined");
				}
			}
		}

		return result;
	}

	static String getAudioUri(String source)
	{
		String asset = resolveAudioAsset();
		return asset == null ? null : "asset://" + asset;
	}
	
	static void initialize(JSONObject joUnsignedConfig)
	{
		if (joUnsignedConfig == null)
		{
			throw new IllegalArgumentException("joUnsignedConfig parameter must not be null");
		}

		Core.Logger.debug(tag, "initialize");
		long timer = System.currentTimeMillis();
		try
		{
			parseAudioConfig(joUnsignedConfig);
		}
		finally
		{
			long diff = System.currentTimeMillis() - timer;
			Core.Logger.debug(tag, "initialize -- elapsed time: " + diff);
		}
	}
	
	private static void parseAudioConfig(JSONObject joUnsignedConfig)
	{
		try
		{
			Core.Logger.debug(tag, "parseAssetAudioConfig");

			// Clearing first drops entries from an earlier config that the new one no longer
			// lists.
			assetsByLocale.clear();
			try
			{
				JSONObject audio = joUnsignedConfig.getJSONObject("audio");

				JSONArray propertyNames = audio.names();
				// names() is null for an empty audio object, which leaves the table empty.
				if (propertyNames != null)
				{
					for (int idx = 0; idx < propertyNames.length(); ++idx)
					{
						String name = propertyNames.getString(idx);
						// Locale.ENGLISH keeps the lowercasing independent of the device locale,
						// where rules such as Turkish would change the letter i.
						String locale = name.toLowerCase(Locale.ENGLISH);
						String filename = audio.getString(name);
						assetsByLocale.put(locale, filename);
					}
				}
			}
			catch (JSONException e)
			{
				// Cleared again so a failure part way through leaves no partial table.
				assetsByLocale.clear();
				throw new NciException("AssetAudio -- configuration failure", e);
			}
		}
		catch (Throwable t)
		{
			// passes the checked NciException on undeclared
			throw sneakyThrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
