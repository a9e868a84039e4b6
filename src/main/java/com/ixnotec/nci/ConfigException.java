/*
 * Checked configuration error: an NciException carrying only a message.
 */
package com.ixnotec.nci;

public final class ConfigException extends NciException {

	ConfigException(String message) {
		super(message);
	}

}
