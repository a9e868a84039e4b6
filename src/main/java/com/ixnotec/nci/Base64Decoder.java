/*
 * Decodes Base64 bytes with Android's default flags, turning the platform's
 * IllegalArgumentException on malformed input into a checked Base64DecodeException that callers
 * must handle.
 */
package com.ixnotec.nci;

import android.util.Base64;

final class Base64Decoder {

	static final class Base64DecodeException extends Exception
	{
		Base64DecodeException(Throwable cause)
		{
			super(cause);
		}
	}

	static byte[] decode(byte[] encoded) throws Base64DecodeException
	{
		try
		{
			return Base64.decode(encoded, Base64.DEFAULT);
		}
		catch (IllegalArgumentException e)
		{
			throw new Base64DecodeException(e);
		}
	}
}
