/*
 * Public entry points. initialize sets up Core; register, unregister and checkRegistration pass
 * validated launch strings to SkuManager; placeCall hands numbers to OutgoingCallManager with a
 * capture timeout; and getCaptureNumber reads a captured number from an intent. Arguments are
 * checked first, and bad ones raise IllegalArgumentException before anything is delegated.
 */
package com.ixnotec.nci;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class NciApi {

	private static final String tag = "NCI" + Core.logTagSuffix;

	/**
	 * Returns the string extra under the capture key, or null when the intent carries none.
	 */
	public static String getCaptureNumber(Intent intent)
	{
		if (intent == null)
		{
			throwIfNull("intent");
		}

		return ByteUtils.getIntentExtra(intent, "com.ixnotec.nci.capture.number");
	}

	public static void initialize(Context context) throws ConfigException
	{
		Core.Logger.debug(tag, "initialize");

		if (context == null)
		{
			throwIfNull("context");
		}

		Core.initialize(context);

		// Only an Activity context is also handed to SkuManager; any other context just
		// initializes Core.
		if (context instanceof Activity)
		{
			SkuManager.onActivity((Activity)context);
		}
	}

	private static void throwIfNull(String parameter)
	{
		throw new IllegalArgumentException(parameter + " parameter must not be null.");
	}

	public static void register(String appName, String launch)
	{
		try
		{
			Core.Logger.debug(tag, "register");

			if (appName == null)
			{
				throwIfNull("appName");
			}

			if ("".equals(appName))
			{
				throwIfEmpty("appName");
			}

			validateLaunchString(launch);

			if (true == SkuManager.isActive())
			{
				throw new TrialExpiredException();
			}

			SkuManager.register(appName, launch);
		}
		catch (Throwable t)
		{
			// passes checked exceptions such as TrialExpiredException on undeclared
			throw sneakyThrow(t);
		}
	}

	private static long getCaptureTimeout()
	{
		return defaultCaptureTimeout;
	}

	/**
	 * Uses the current default timeout, 300000 ms unless setCaptureTimeout has changed it.
	 */
	public static void placeCall(String phoneNumber, boolean doNotLog) throws ConfigException
	{
		placeCall(phoneNumber, doNotLog, getCaptureTimeout());
	}

	public static void placeCall(String phoneNumber, boolean doNotLog, long doNotCaptureTimeout) throws ConfigException
	{	
		Core.Logger.debug(tag, "placeCall - number: " + phoneNumber +
				", doNotLog" + doNotLog + ", doNotCaptureTimeout: " + doNotCaptureTimeout);

		if (null == phoneNumber)
		{
			throwIfNull("number");
		}

		if ("".equals(phoneNumber))
		{
			throwIfEmpty("number");
		}

		// Zero and negative timeouts are rejected; there is no upper limit.
		if (0 >= doNotCaptureTimeout)
		{
			throw new IllegalArgumentException("doNotCaptureTimeout parameter must be greater than 0 (zero).");
		}

		OutgoingCallManager.placeCall(phoneNumber, doNotLog, doNotCaptureTimeout);
	}

	public static void endCall()
	{
		SkuManager.reset();
	}

	private static void throwIfEmpty(String parameter)
	{
		throw new IllegalArgumentException(parameter + " parameter must not be empty.");
	}

	public static void unregister(String appName, String launch)
	{	
		Core.Logger.debug(tag, "unregister");

		if (appName == null)
		{
			throwIfNull("appName");
		}

		if ("".equals(appName))
		{
			throwIfEmpty("appName");
		}

		validateLaunchString(launch);

		SkuManager.unregister(appName, launch);
	}

	private static void validateLaunchString(String launch)
	{
		if (launch == null)
		{
			throwIfNull("launch");
		}
		if ("".equals(launch))
		{
			throwIfEmpty("launch");
		}

		// The -1 limit keeps trailing empty parts, so "pkg/" splits into two parts and fails the
		// empty-activity check, while "a/b/c" gives three parts and "/Act" an empty package.
		String[] parts = launch.split("/", -1);
		if (2 != parts.length)
		{
			throw new IllegalArgumentException("launch parameter must contain exactly one forward slash.");
		}

		if ("".equals(parts[0]))
		{
			throwIfEmpty("package substring of launch");
		}

		if ("".equals(parts[1]))
		{
			throwIfEmpty("activity substring of launch");
		}
	}

	public static int checkRegistration(String launch)
	{
		Core.Logger.debug(tag, "checkRegistration");

		validateLaunchString(launch);

		// The status value comes from SkuManager unchanged.
		return SkuManager.getStatus(launch);
	}

	/**
	 * The default capture timeout is 300000 ms; setCaptureTimeout stores its argument in seconds here
	 * as milliseconds, without checking it.
	 */
	private static long defaultCaptureTimeout = 300000;

	static void setCaptureTimeout(long seconds)
	{
		// E.g. 60 seconds becomes 60000 ms.
		defaultCaptureTimeout = seconds * 1000;
	}

	/**
	 * The erased cast rethrows any throwable unchanged without a throws clause; returning
	 * RuntimeException lets the caller write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
