/*
 * Keeps one application context for the library and sets it up once: initialize starts the
 * outgoing-call manager, the SKU manager and the capture provider, then parses the signed
 * configuration asset into the asset and audio parsers. The stored context doubles as the
 * initialized flag that checkInitialized tests, so the other methods here assume initialize has
 * succeeded. Every intercept hook goes to one anonymous CaptureProvider that overrides only
 * isRegisteredByDefault, answering false.
 */
package com.ixnotec.nci;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The library's static state: its application context, settings and the intercept hooks.
 */
final class Core {

	static final String logTagSuffix = "";

	static final class Logger
	{
		static void debug(String tag, String message)
		{
			Log.d(tag, message);
		}

		static void error(String message)
		{
			Log.e("NCI", message);
		}
	}

	private static Context appContext = null;

	private static final CaptureProvider provider = new CaptureProvider()
	{
		@Override
		public boolean isRegisteredByDefault()
		{
			return false;
		}
	};

	// Loads the bundled signed intercept configuration and its audio settings.
	static synchronized void initialize(Context context) throws ConfigException
	{
		Context ctx = context.getApplicationContext();
		// Comparing application contexts makes a repeat call for the same app a no-op, while a
		// different context runs the whole setup again.
		if (ctx == appContext)
		{
			return;
		}
		appContext = ctx;
		OutgoingCallManager.init(ctx);
		SkuManager.getInstance();
		provider.onInitialize(ctx);
		try
		{
			JSONObject joConfig = new JSONObject(SignedAssetReader.readVerifiedString(getSignedConfigFile()));
			AssetConfigParser.initialize(joConfig);
			AudioAssetResolver.initialize(joConfig);
		}
		catch (Exception e)
		{
			// Clearing the context undoes the early assignment, so a failed load leaves the
			// library uninitialized and a later call tries again.
			appContext = null;
			throw new ConfigException("initialize -- configuration failure: " + e);
		}
	}

	/**
	 * Same work as initialize, but the ConfigException is logged and success comes back as a
	 * boolean instead of being thrown.
	 */
	static boolean initializeSafely(Context context)
	{
		try
		{
			initialize(context);
			return true;
		}
		catch (ConfigException e)
		{
			Logger.error("Core -- initialize: " + e.toString());
			return false;
		}
	}

	static void checkInitialized() throws ConfigException
	{
		if (appContext == null)
		{
			throw new ConfigException("NCI is not initialized");
		}
	}

	static Context getAppContext()
	{
		return appContext;
	}

	static String getSignedConfigFile()
	{
		return "nci_signed_config.json";
	}

	static boolean hasPermission(String permission)
	{
		// Before initialize, appContext is null and this throws NullPointerException.
		return appContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	static boolean getBooleanOverride(String key, boolean defaultValue)
	{
		return DataStore.getBoolean(key, defaultValue);
	}

	static long getLongOverride(String key, long defaultValue)
	{
		return DataStore.getLong(key, defaultValue);
	}

	static String getLocaleTag()
	{
		// For example, a US English default locale gives "en_us"; lower-casing under the English
		// locale avoids locale-specific case rules such as the Turkish dotted I.
		return Locale.getDefault().toString().toLowerCase(Locale.ENGLISH);
	}

	static String getLanguage()
	{
		return Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
	}

	static String extractNetworkPortion(String phoneNumber)
	{
		return PhoneNumberUtils.extractNetworkPortion(phoneNumber);
	}

	// a route is a launch string "package/activity"
	static boolean isValidRoute(String launch)
	{
		// The -1 limit keeps trailing empty parts, so "pkg/" splits into two parts and fails the
		// empty check instead of collapsing to one; "a/b/c" fails the length check.
		String[] parts = launch.split("/", -1);
		return parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty();
	}

	static boolean shouldIntercept(String phoneNumber, String component)
	{
		return provider.shouldIntercept(appContext, phoneNumber, component);
	}

	static boolean isRegisteredByDefault()
	{
		return provider.isRegisteredByDefault();
	}

	static int routeAudioPlayback()
	{
		return provider.routeAudioPlayback(appContext);
	}

	static void onAudioCompletion()
	{
		provider.onAudioCompletion(appContext);
	}
}
