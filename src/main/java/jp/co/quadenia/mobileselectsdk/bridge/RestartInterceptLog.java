package jp.co.quadenia.mobileselectsdk.bridge;

public class RestartInterceptLog extends StopInterceptLog {

    /**
     * Records are built by the parent but written to the restart file, and sent by the restart
     * sender.
     */
    protected static void logRestartInterception(String applicationId, String interceptFileVersion, String librarySdkVersion, String performanceId, String dnis) {
        RestartInterceptLog log = new RestartInterceptLog();
        log.addLogging(log.buildRecord(applicationId, interceptFileVersion, librarySdkVersion, performanceId, dnis));
        log.writeJson();
        InterceptRestartLogSender.send();
    }

    protected static String getRestartInterceptLogJson() {
        return "restartintercept_log.json";
    }

    @Override
    protected String getFileName() {
        return getRestartInterceptLogJson();
    }

}
