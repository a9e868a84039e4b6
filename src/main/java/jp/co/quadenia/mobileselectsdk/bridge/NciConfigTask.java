/*
 * Posts data to the NCI config endpoint of the build's environment. On success it reloads the
 * signed NCI config, stores the update time and shows the completion notification. postData
 * URL-encodes the body under a data= prefix and starts the task with
 * NciSignedConfigLoader.getNCISignedConfigJson as the first argument. Only one task runs at a
 * time: onPreExecute cancels a new task while the one in runningTask is RUNNING. Every task that
 * is not cancelled then starts the settings download, whether it succeeded or not.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import java.io.UnsupportedEncodingException;

import jp.co.quadenia.mobileselectsdk.network.Logger;
import jp.co.quadenia.mobileselectsdk.network.UrlCodec;

public class NciConfigTask extends NetworkTask {

    static final String TAG = NciConfigTask.class.getSimpleName();

    static private NciConfigTask runningTask = null;

    private boolean wasCancelled = false;

    /**
     * Chosen once, when the class loads, from the flags set by the NetworkTask static initializer;
     * production is the default.
     */
    private static final String baseUrl = (NetworkTask.isProduction ?
        HostConfig.getSSLHostProd() :
        (NetworkTask.isStaging ?
            HostConfig.getSSLHostStaging() :
            HostConfig.getSSLHostDevelopment())) + "/config/nci/";

    static protected void postData(String data) {
        final String uri = getURI();
        final NciConfigTask task = new NciConfigTask();
        // Only data that does not already start with data= is wrapped, so data=x is sent
        // unchanged; if encoding fails, the raw text is used after the prefix.
        if (data.indexOf("data=") != 0) {
            try {
                data = "data=" + UrlCodec.encode(data, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                data = "data=" + data;
                Logger.printStackTrace(uee);
            }
        }
        Logger.logDebug(NciConfigTask.class.getSimpleName(), uri + data);
        // Three arguments select the POST branch of NetworkTask.doInBackground.
        task.execute(NciSignedConfigLoader.getNCISignedConfigJson(), uri, data);
    }

    static protected boolean isRunning() {
        boolean b = false;
        NciConfigTask task = runningTask;
        if (task instanceof NciConfigTask) {
            if (task.getStatus() == NciConfigTask.Status.RUNNING) {
                b = true;
            }
        }
        return b;
    }

    static protected String getURI() {
        return baseUrl;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // result can be null; the instanceof test treats that as failure.
        if (result instanceof Boolean && result) {
            NciSignedConfigLoader.refresh();
            SdkPreferences.setLastUpdateNci(System.currentTimeMillis());
            ConfigDownloadTask.showCompletedNotification();
        }
        // Runs after every completion that was not cancelled, success or not.
        SettingsScheduler.startSettingsDownload();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (wasCancelled) {
            Logger.logDebug(TAG, "onCancelled(): cancel concurrency");
        }
    }

    /**
     * The last task started is kept in runningTask, and the field is never cleared. A new task is
     * cancelled while that one is running, and otherwise takes its place.
     */
    @Override
    protected void onPreExecute() {
        NciConfigTask task = runningTask;
        if (task == null) {
            runningTask = this;
        } else {
            Logger.logDebug(TAG, String.format("class name: %s, status: %s", task.getClass().getSimpleName(), runningTask.getStatus().toString()));
            if (isRunning()) {
                // Cancelling here makes doInBackground return null at once and sends control to
                // onCancelled, where wasCancelled triggers the log. The early return also skips
                // NetworkTask.onPreExecute, so this task never gets a client.
                wasCancelled = cancel(true);
                return;
            }
            runningTask = this;
        }

        super.onPreExecute();
    }
}
