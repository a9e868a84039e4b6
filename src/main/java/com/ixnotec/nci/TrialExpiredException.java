/*
 * Checked error with a fixed message, thrown by NciApi.register.
 */
package com.ixnotec.nci;

public final class TrialExpiredException extends NciException {

	TrialExpiredException() {
		super("NCI SDK trial period expired.");
	}

}
