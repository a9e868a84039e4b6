/*
 * NciException whose cause and message come from the wrapped throwable.
 */
package com.ixnotec.nci;

public final class WrappedException extends NciException {

	WrappedException(Throwable original) {
		super(original);
	}

}
