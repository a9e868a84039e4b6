/*
 * Static helpers for intent extras, bundle dumps, string encoding, stream reading, hex output and
 * message digests. The conversions return null for null input, and an unsupported encoding or
 * algorithm is logged rather than thrown.
 */
package com.ixnotec.nci;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class ByteUtils {

	/**
	 * Null when the intent is null, has no extras, or has no string under the key.
	 */
	static String getIntentExtra(Intent intent, String key)
	{
		if (null == intent)
		{
			return null;
		}

		String value = null;

		Bundle extras = intent.getExtras();

		if (extras != null)
		{
			value = extras.getString(key);
		}

		return value;
	}

	/**
	 * E.g. a bundle holding "a" mapped to 1 gives "Bundle{ a => 1; }", and an empty bundle gives
	 * "Bundle{ }".
	 */
	static String bundleToString(Bundle bundle)
	{
		if (bundle == null)
		{
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Bundle{");
		for (String key : bundle.keySet())
		{
			sb.append(" ");
			sb.append(key);
			sb.append(" => ");
			sb.append(bundle.get(key));
			sb.append(";");
		}
		sb.append(" }");

		return sb.toString();
	}

	static String toUtf8String(byte[] bytes)
	{
		return decodeBytes(bytes, "UTF-8");
	}

	static String decodeBytes(byte[] bytes, String encodingName)
	{
		String result = null;
		if (bytes != null)
		{
			try
			{
				result = new String(bytes, encodingName);
			}
			catch (UnsupportedEncodingException uee)
			{
				Log.e("NCI", uee.toString());
			}
		}
		return result;
	}

	/**
	 * Reads 1024-byte chunks until read returns -1; the stream is left open for the caller to
	 * close.
	 */
	static byte[] readAll(InputStream inStream) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length = 0;
		while ((length = inStream.read(buffer)) >= 0)
		{
			baos.write(buffer, 0, length);
		}
		return baos.toByteArray();
	}

	static byte[] toUtf8Bytes(String text)
	{
		return encodeString(text, "UTF-8");
	}

	static byte[] encodeString(String text, String encodingName)
	{
		byte[] result = null;
		if (text != null)
		{
			try
			{
				result = text.getBytes(encodingName);
			}
			catch (UnsupportedEncodingException uee)
			{
				Log.e("NCI", uee.toString());
			}
		}
		return result;
	}

	static byte[] toUtf8Bytes(StringBuilder sb) {
		return encodeString(sb, "UTF-8");
	}

	/**
	 * A null builder gives null; otherwise its current text is encoded like a String.
	 */
	static byte[] encodeString(StringBuilder sb, String encodingName) {
		if (null == sb)
		{
			return null;
		}
		return encodeString(sb.toString(), encodingName);
	}

	private static final char[] hexChars =
		{ '0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	static String toHex(byte[] bytes)
	{
		int c0;   // upper nibble
		int c1;   // lower nibble
		int bb;   // byte value
		StringBuilder sb = new StringBuilder();
		for (int idx = 0; idx < bytes.length; ++idx)
		{
			// Masking with 0xFF maps the signed byte to 0..255, e.g. byte -85 becomes 171, whose
			// nibbles 10 and 11 give "ab".
			bb = 0xFF & bytes[idx];
			c0 = hexChars[bb >>> 4];
			c1 = hexChars[bb & 0xf];
			sb.append((char)c0);
			sb.append((char)c1);
		}
		return sb.toString();
	}

	/**
	 * Null input gives null; otherwise the result is the hex of the whole digest, two characters
	 * per digest byte.
	 */
	static String digest(byte[] bytes, String algorithm)
	{
		String result = null;

		if (bytes != null)
		{
			MessageDigest md = getDigest (algorithm);
			md.update(bytes);
			byte[] digest = md.digest();
			result = toHex(digest);
		}

		return result;
	}

	/**
	 * Returns null when the platform has no provider for the algorithm.
	 */
	static MessageDigest getDigest(String algorithm)
	{
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance(algorithm);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			Log.e("NCI", "getDigest -- NoSuchAlgorithmException: " + nsae.toString());
		}
		return md;
	}

	static String md5Hex(byte[] bytes)
	{
		return digest(bytes, "MD5");
	}
}
