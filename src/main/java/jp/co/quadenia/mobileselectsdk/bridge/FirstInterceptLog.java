package jp.co.quadenia.mobileselectsdk.bridge;

/**
 * Log of the first intercept of a number, in the intercept log's format; sent by
 * FirstInterceptLogSender.
 */
public class FirstInterceptLog extends InterceptLog {

    public static String getFirstInterceptLogJson() {
        return "firstintercept_log.json";
    }

    @Override
    protected String getFileName() {
        return getFirstInterceptLogJson();
    }
}
