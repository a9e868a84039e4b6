package com.ixnotec.nci;

import android.app.Activity;

/**
 * A product SKU as SkuManager drives it: registrations, the intercept checks and the trial check.
 */
abstract class BaseSku {

	abstract void storeValue(String sku, String key) throws WrappedException;

	abstract void setOverride(String application, String flag);

	abstract int getStatus(String application);

	abstract boolean isCallAllowed(String application);

	abstract boolean isExpired();

	abstract boolean isReady();

	void onAttachActivity(Activity activity)
	{
	}

	void onRequestPermissionsResult(int eventType, String[] parameters)
	{
	}

	void onStart()
	{
	}

	void onStop()
	{
	}

	void release()
	{
	}
}
