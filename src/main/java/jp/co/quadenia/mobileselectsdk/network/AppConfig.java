/*
 * Holds the build environment as a constant; Logger turns debug output on for STAGING or
 * DEVELOPMENT.
 */
package jp.co.quadenia.mobileselectsdk.network;

/**
 * AppConfig
 */
public class AppConfig {
	public enum Environment {
		PRODUCTION,
		STAGING,
		DEVELOPMENT,
	}

	public static final Environment ENVIRONMENT = Environment.PRODUCTION;

}
