/*
 * Reads application assets through the context's AssetManager. readAssetBytes backs both
 * getAssetHash, which returns an MD5 hex string, and readAssetString, which returns UTF-8 text,
 * while assetExists only opens a descriptor. Failures are logged and reported as null or false
 * rather than thrown.
 */
package com.ixnotec.nci;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

final class AssetReader {

	private static final String tag = "Asset" + Core.logTagSuffix;

	static byte[] readAssetBytes(String assetName)
	{
		byte[] result = null;
		Core.Logger.debug(tag, "readBytes: " + assetName);
		long timeStart = System.currentTimeMillis();

		// A null name returns before the try, so no elapsed time is logged for it.
		if (assetName == null)
		{
			return null;
		}

		try
		{
			AssetManager assetManager = Core.getAppContext().getAssets();
			if (assetManager != null)
			{
				InputStream is = assetManager.open(assetName);
				try
				{
					result = ByteUtils.readAll(is);
				}
				finally
				{
					// Closed in finally so the stream is released even when reading fails.
					is.close();
				}
			}
		}
		catch (IOException e)
		{
			Core.Logger.error("Asset -- reading asset: " + e.toString());
		}
		finally
		{
			long timeTaken = System.currentTimeMillis() - timeStart;
			Core.Logger.debug(tag, "readBytes time elapsed: " + timeTaken);
		}

		return result;
	}

	static String getAssetHash(String assetName)
	{
		long timeStart = System.currentTimeMillis();
		String result = null;

		byte[] assetBytes = readAssetBytes(assetName);
		if (assetBytes != null)
		{
			// MD5 gives 16 bytes, rendered as 32 lowercase hex characters.
			result = ByteUtils.md5Hex(assetBytes);
			long timeTaken = System.currentTimeMillis() - timeStart;
			Core.Logger.debug(tag, "getHash -- result: " + result + ", elapsed time: " + timeTaken);
		}

		return result;
	}

	static String readAssetString(String assetName)
	{
		return ByteUtils.toUtf8String(readAssetBytes(assetName));
	}

	static boolean assetExists(String assetName)
	{
		boolean result = true;
		if (assetName == null)
		{
			result = false;
			Core.Logger.debug(tag, "checkAsset -- assetName parameter must not be null");
		}
		else
		{
			Core.Logger.debug(tag, "checkAsset -- assetName: " + assetName);
			try
			{
				AssetManager assetManager = Core.getAppContext().getAssets();
				// openFd works only for assets stored uncompressed in the package, so a compressed
				// asset also reports false here.
				AssetFileDescriptor fd = assetManager.openFd(assetName);
				fd.close();
			}
			catch (IOException e)
			{
				result = false;
				Core.Logger.debug(tag, "checkAsset -- IOException: " + e.toString());
			}
		}

		return result;
	}
}
