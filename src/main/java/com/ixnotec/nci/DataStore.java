/*
 * Wraps one private SharedPreferences file, opened again through Core's application context on
 * each call, so nothing here works before Core.initialize. Each put commits synchronously on its
 * own, while openEditor gathers removals that apply only on its commit.
 */
package com.ixnotec.nci;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's stored values, in the application's SharedPreferences.
 */
final class DataStore {

	static final class DataStoreEditor
	{
		/**
		 * The editor is taken when the wrapper is built, so all of its removals share one commit.
		 */
		private final SharedPreferences.Editor editor = prefs().edit();

		void remove(String key)
		{
			editor.remove(key);
		}

		boolean commit()
		{
			return editor.commit();
		}
	}

	private static SharedPreferences prefs()
	{
		return Core.getAppContext().getSharedPreferences("com.ixnotec.nci", Context.MODE_PRIVATE);
	}

	static DataStoreEditor openEditor()
	{
		return new DataStoreEditor();
	}

	static boolean getBoolean(String key, boolean defaultValue)
	{
		return prefs().getBoolean(key, defaultValue);
	}

	static void putBoolean(String key, boolean value)
	{
		prefs().edit().putBoolean(key, value).commit();
	}

	/**
	 * The boxed default is unboxed for getLong, so a null default throws NullPointerException.
	 */
	static long getLong(String key, Long defaultValue)
	{
		return prefs().getLong(key, defaultValue);
	}

	static void putLong(String key, long value)
	{
		prefs().edit().putLong(key, value).commit();
	}

	static String getString(String key)
	{
		return getStringOrDefault(key, null);
	}

	static String getStringOrDefault(String key, String defaultValue)
	{
		return prefs().getString(key, defaultValue);
	}

	static void putString(String key, String value)
	{
		prefs().edit().putString(key, value).commit();
	}
}
