/*
 * Holds fixed base URLs for three environments (production, staging and development) in plain-HTTP
 * and HTTPS form, plus HTTPS-only info hosts. Each selector (getHost, getSSLHost, getSSLHostInfo)
 * switches on AppConfig.ENVIRONMENT. It returns the staging or development value for those two
 * cases and the production value for any other case. The per-environment getters return the
 * prebuilt strings directly, so callers can skip the environment switch.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import jp.co.quadenia.mobileselectsdk.network.AppConfig;

public class HostConfig {
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";
    private static final String DOMAIN = "sdkvendor.example";
    /**
     * The main hosts add an environment label as a separate subdomain of DOMAIN, joined with a
     * dot.
     */
    private static final String mscHost = "msc." + DOMAIN;
    private static final String vpcStHost = "vpc-st." + DOMAIN;
    private static final String vpcDevHost = "vpc-dev." + DOMAIN;
    /**
     * Each URL is only the scheme, "://" and the host, with no trailing slash or path.
     */
    private static final String prodHost = String.format("%s://%s", new Object[]{SCHEME_HTTP, mscHost});
    private static final String stagingHost = String.format("%s://%s", new Object[]{SCHEME_HTTP, vpcStHost});
    private static final String developmentHost = String.format("%s://%s", new Object[]{SCHEME_HTTP, vpcDevHost});
    private static final String sslProdHost = String.format("%s://%s", new Object[]{SCHEME_HTTPS, mscHost});
    private static final String sslStagingHost = String.format("%s://%s", new Object[]{SCHEME_HTTPS, vpcStHost});
    private static final String sslDevelopmentHost = String.format("%s://%s", new Object[]{SCHEME_HTTPS, vpcDevHost});
    static final String INFO_DOMAIN = "info." + DOMAIN;
    /**
     * Here the environment prefix is joined to INFO_DOMAIN with a hyphen rather than a dot, so it
     * becomes part of the first label instead of a separate subdomain.
     */
    static final String vpcStInfoDomain = "vpc-st-" + INFO_DOMAIN;
    static final String vpcDevInfoDomain = "vpc-dev-" + INFO_DOMAIN;
    static final String sslInfoProdHost = String.format("%s://%s", new Object[]{SCHEME_HTTPS, INFO_DOMAIN});
    static final String sslInfoStagingHost = String.format("%s://%s", new Object[]{SCHEME_HTTPS, vpcStInfoDomain});
    static final String sslInfoDevelopmentHost = String.format("%s://%s", new Object[]{SCHEME_HTTPS, vpcDevInfoDomain});

    public static String getHost() {
        switch (AppConfig.ENVIRONMENT) {
            case STAGING:
                return getHostStaging();
            case DEVELOPMENT:
                return getHostDevelopment();
            // Production is the fallback for any environment other than STAGING or DEVELOPMENT.
            default:
                return getHostProd();
        }
    }

    public static String getHostDevelopment() {
        return developmentHost;
    }

    public static String getHostProd() {
        return prodHost;
    }

    public static String getHostStaging() {
        return stagingHost;
    }

    public static String getSSLHost() {
        switch (AppConfig.ENVIRONMENT) {
            case STAGING:
                return getSSLHostStaging();
            case DEVELOPMENT:
                return getSSLHostDevelopment();
            default:
                return getSSLHostProd();
        }
    }

    public static String getSSLHostDevelopment() {
        return sslDevelopmentHost;
    }

    /**
     * Info hosts exist only in HTTPS form, so this selector has no plain-HTTP counterpart.
     */
    public static String getSSLHostInfo() {
        switch (AppConfig.ENVIRONMENT) {
            case STAGING:
                return getSSLHostInfoStaging();
            case DEVELOPMENT:
                return getSSLHostInfoDevelopment();
            default:
                return getSSLHostInfoProd();
        }
    }

    public static String getSSLHostInfoDevelopment() {
        return sslInfoDevelopmentHost;
    }

    public static String getSSLHostInfoProd() {
        return sslInfoProdHost;
    }

    public static String getSSLHostInfoStaging() {
        return sslInfoStagingHost;
    }

    public static String getSSLHostProd() {
        return sslProdHost;
    }

    public static String getSSLHostStaging() {
        return sslStagingHost;
    }
}
