/*
 * Posts a locally cached payload to a URL on an AsyncTask and deletes the cache after an HTTP 200,
 * unless the file changed in the meantime. onPreExecute runs on the UI thread: it checks
 * shouldSkip, the network and the cache file, then loads the file into postData and creates the
 * client. doInBackground appends a time-stamped session key and posts. onPostExecute clears the
 * cache and resets the processing flag. Subclasses supply the cache path and the callbacks.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import jp.co.quadenia.mobileselectsdk.network.AppConfig;
import jp.co.quadenia.mobileselectsdk.network.DeviceInfo;
import jp.co.quadenia.mobileselectsdk.network.Logger;
import jp.co.quadenia.mobileselectsdk.network.UrlCodec;

public abstract class CachedSendTask extends AsyncTask<String, Void, String> {

    private static final String TAG = CachedSendTask.class.getSimpleName();
    protected static boolean isProduction;
    protected static boolean isStaging;

    FileDownloader client;
    protected String postData;
    protected String sessionParams;

    static {
        // Any ENVIRONMENT other than STAGING or DEVELOPMENT is treated as production.
        switch (AppConfig.ENVIRONMENT) {
            case STAGING:
                isProduction = false;
                isStaging = true;
                break;

            case DEVELOPMENT:
                isProduction = false;
                isStaging = false;
                break;

            default:
                // PRODUCTION
                isProduction = true;
                isStaging = false;
                break;
        }
    }

    /**
     * Returns "" (and stores it in sessionParams) unless postData is non-null, non-empty and
     * starts with "data=". Otherwise it signs the URL's host/path plus the current epoch seconds
     * with DeviceInfo.encrypt over the decoded payload.
     */
    protected String buildSessionParams(String uri, String postData) {
        sessionParams = "";
        if (!(postData instanceof String) || postData.length() <= 0) {
            return sessionParams;
        }

        String sessionKey;
        if (!postData.startsWith("data=")) {
            return sessionParams;
        }

        String postKey;
        try {
            postKey = UrlCodec.decode(postData.substring(5), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            postKey = postData.substring(5);
        }

        // Epoch seconds as an int string; 5000 ms gives "5".
        String requestDate = String.valueOf((int) (System.currentTimeMillis() / 1000));

        // Host and path of the request URL without the scheme and trailing slash
        String requestUrl;
        // Only http and https are stripped; any other scheme leaves an empty URL part, so authKey
        // is just the seconds.
        if (uri.startsWith("https://")) {
            requestUrl = uri.substring(8);
        } else if (uri.startsWith("http://")) {
            requestUrl = uri.substring(7);
        } else {
            requestUrl = "";
        }

        if (requestUrl.endsWith("/")) {
            requestUrl = requestUrl.substring(0, requestUrl.length() - 1);
        }

        String authKey = requestUrl + requestDate;
        try {
            sessionKey = DeviceInfo.encrypt(authKey, postKey);
        } catch (InvalidKeyException e) {
            Logger.printStackTrace(e);
            return sessionParams;
        } catch (NoSuchAlgorithmException e) {
            Logger.printStackTrace(e);
            return sessionParams;
        }

        sessionParams = String.format("&sd=%s&session_key=%s", requestDate, sessionKey);
        return sessionParams;
    }

    @Override
    protected String doInBackground(String... params) {
        // A task cancelled in onPreExecute still arrives here; returning null sends nothing.
        if (isCancelled()) {
            return null;
        }

        String uri = params[0];
        Logger.logDebug(TAG, String.format("doInBackground(): uri=%s, data=%s", uri, postData));

        // With Session Params.
        buildSessionParams(uri, this.postData);
        // The local copy carries the session suffix, leaving the field as the bare "data=" payload
        // for clearCache's comparison.
        String postData = this.postData + sessionParams;

        Logger.logDebug(TAG, String.format("doInBackground(): data=%s", postData));

        return client.doPostSend(uri, postData);
    }

    protected abstract String getCachePath();

    protected abstract void onSendComplete();

    protected abstract boolean setProcessing(boolean processing);

    protected abstract boolean shouldSkip();

    protected boolean hasCachedFile() {
        return FileResources.isFileExists(getCachePath());
    }

    protected boolean clearCache() {
        if (!hasCachedFile()) {
            return false;
        }

        // Snapshot taken because loadCachedData overwrites this.postData; if the reload fails,
        // execution still falls through to deleteFile.
        String postData = this.postData;
        // Keep the cache if its content changed since it was loaded.
        if (loadCachedData() && !postData.equals(this.postData)) {
            return false;
        }
        return FileResources.deleteFile(getCachePath());
    }

    /**
     * Reads the cache file, trims it and stores it URL-encoded as "data=..."; an empty or
     * unreadable file is deleted and postData stays null.
     */
    protected boolean loadCachedData() {
        this.postData = null;
        String data = FileResources.readFile(getCachePath());

        if ((data instanceof String)) {
            data = data.trim();
        }

        if (!(data instanceof String) || data.length() <= 0) {
            FileResources.deleteFile(getCachePath());
            return false;
        }

        try {
            this.postData = "data=" + UrlCodec.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            this.postData = "data=" + data;
            Logger.printStackTrace(e);
        }

        return true;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Only HTTP 200 removes the cache; any other status keeps it for a later run.
        if (client.getStatusCode() == 200) {
            clearCache();
        }

        // onSendComplete fires here only if a cache file still exists after the clear attempt.
        if (hasCachedFile()) {
            onSendComplete();
        }

        Logger.logDebug(TAG, String.format("onPostExecute(): status code(%d), result=%s", client.getStatusCode(), result));
        setProcessing(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Skipped before setProcessing(true), so no flag needs resetting.
        if (shouldSkip()) {
            cancel(true);
            return;
        }

        setProcessing(true);
        // Each early exit after setProcessing(true) resets the flag before cancel(true), because a
        // cancelled AsyncTask gets onCancelled instead of onPostExecute, where the flag is
        // otherwise reset.
        if (!FileDownloader.checkNetworkEnabled()) {
            setProcessing(false);
            cancel(true);
            onSendComplete();
            return;
        }

        postData = null;
        client = new FileDownloader();

        if (!hasCachedFile()) {
            setProcessing(false);
            cancel(true);
            return;
        }

        if (!loadCachedData()) {
            setProcessing(false);
            cancel(true);
            onSendComplete();
            return;
        }

        // The network is checked again after the file read.
        if (!FileDownloader.checkNetworkEnabled()) {
            setProcessing(false);
            cancel(true);
            onSendComplete();
        }
    }
}
