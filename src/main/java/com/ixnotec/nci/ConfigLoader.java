/*
 * Loads a signed intercept configuration from a caller's stream. It reads the stream as UTF-8,
 * verifies and strips the signature, parses the JSON and, under the database lock, replaces the
 * intercept rows. Success sets the external-config flag, which makes AssetConfigParser skip the
 * bundled config afterwards.
 */
package com.ixnotec.nci;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader {

	private static String readUtf8(InputStream inputStream) throws IOException
	{
		// The stream is read to its end but not closed here.
		byte[] signedBytes = ByteUtils.readAll(inputStream);
		return ByteUtils.toUtf8String(signedBytes);
	}
	
	private static String readVerifiedConfig(InputStream inputStream) throws IOException, SignatureException
	{
		String signedText = readUtf8(inputStream);
		return SignedAssetReader.verifyAndExtract(signedText);
	}
	
	public static boolean loadConfig(InputStream inputStream) throws IOException, SignatureException
	{
		String config = readVerifiedConfig(inputStream);
		// A null config (a key, algorithm or Base64 error, already logged) returns false.
		if (config == null)
		{
			return false;
		}
		JSONObject joConfig;
		try
		{
			// Invalid JSON makes the JSONObject constructor throw, which is caught below and
			// returns false.
			joConfig = new JSONObject(config);
			synchronized (NciDatabaseHelper.getLock())
			{
				// The table is cleared before parsing, so if parsing then fails the table stays
				// empty and the flag stays unset.
				NciDatabaseHelper.clearInterceptsTable();
				try
				{
					AssetConfigParser.parseInterceptConfig(joConfig);
					DataStore.putBoolean("AssetConfig_HasExternalConfig", true);
					return true;
				}
				catch (NciException e)
				{
					Log.e("NCI", "Failure getting intercept configuration -- NCIException parsing config: "
							+ e.toString());
				}
			}
		}
		catch (JSONException e)
		{
			Log.e("NCI", "Failure getting intercept configuration -- JSONException parsing json: "
					+ e.toString());
		}
		
		return false;
	}
}
