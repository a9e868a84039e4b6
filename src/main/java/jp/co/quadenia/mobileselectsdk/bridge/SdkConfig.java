package jp.co.quadenia.mobileselectsdk.bridge;

/**
 * SDK-wide settings.
 */
public class SdkConfig {

    /**
     * Time between two settings downloads: the log schedulers' delay, two days and twenty hours,
     * or thirty days and twenty hours before permission or NCI registration.
     */
    public static long getSettingsDownloadInterval() {
        return LogScheduler.getNextDelay();
    }
}
