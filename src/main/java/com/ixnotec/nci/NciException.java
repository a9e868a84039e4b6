/*
 * Checked base exception for the library; toString appends " !! Original cause: " and the cause's
 * toString, so logs also show wrapped errors.
 */
package com.ixnotec.nci;

public class NciException extends Exception {

	NciException(String message) {
		super(message);
	}
	
	NciException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
	
	NciException(Throwable throwable)
	{
		super(throwable);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(super.toString());

		Throwable cause = this.getCause();
		if (cause != null)
		{
			sb.append(" !! Original cause: ");
			sb.append(cause.toString());
		}
		return sb.toString();
	}
}
