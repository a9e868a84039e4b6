/*
 * Base AsyncTask that runs one HTTP download through a FileDownloader created in onPreExecute,
 * choosing GET or POST by the number of string arguments. Its static initializer turns
 * AppConfig.ENVIRONMENT into the isProduction and isStaging flags that subclasses read to pick
 * hosts. A task is cancelled before it starts when FileDownloader.checkNetworkEnabled reports no
 * network.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.os.AsyncTask;
import android.text.TextUtils;

import jp.co.quadenia.mobileselectsdk.network.AppConfig;
import jp.co.quadenia.mobileselectsdk.network.HttpTransport;
import jp.co.quadenia.mobileselectsdk.network.Logger;

public class NetworkTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = NetworkTask.class.getSimpleName();

    /**
     * Created anew in onPreExecute, so doInBackground and onPostExecute use the instance made for
     * this run; it stays null if a subclass's onPreExecute skips this one.
     */
    FileDownloader client = null;

    static protected boolean isProduction;
    static protected boolean isStaging;

    static {
        switch (AppConfig.ENVIRONMENT) {
            case STAGING:
                isProduction = false;
                isStaging = true;
                break;
            case DEVELOPMENT:
                isProduction = false;
                isStaging = false;
                break;
            // Any environment other than staging or development is treated as production.
            default:
                isProduction = true;
                isStaging = false;
                break;
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
    	Boolean ret = null;
    	// Returns null when cancelled in onPreExecute, before any network use.
    	if (isCancelled()) {return ret;}
        // Two arguments give a GET with params[0] and the URL in params[1]. Three give a POST
        // whose body is params[2] with the text from HttpTransport.createAddParams appended
        // directly. Four do the same and then join params[3] with &. Any other count returns null.
        if (params.length == 2) {
            ret = client.doGetDownloadFile(params[0], params[1]);
        } else if (params.length == 3) {
            Logger.logDebug(TAG, String.format("doInBackground(): uri=%s, data=%s", params[1], params[2]));

            final String data = HttpTransport.createAddParams(params[1], params[2]);
            Logger.logDebug(TAG, String.format("doInBackground(): data=%s", params[2] + data));

            ret = client.doPostDownloadFile(params[0], params[1], params[2] + data);
        } else if (params.length == 4) {
            Logger.logDebug(TAG, String.format("doInBackground(): uri=%s, %s", params[1], params[2]));

            final String data = HttpTransport.createAddParams(params[1], params[2]);
            // For example, body a=1, added text &b=2 and extra c=3 give a=1&b=2&c=3.
            final String postData = TextUtils.join("&", new String[] {params[2] + data, params[3]});

            Logger.logDebug(TAG, String.format("doInBackground(): uri=%s, %s", params[1], postData));

            ret = client.doPostDownloadFile(params[0], params[1], postData);
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Logger.logDebug(TAG, String.format("onPostExecute(): status code(%d), result=%b", client.getStatusCode(), result));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        client = new FileDownloader();
        // Cancelling here makes doInBackground return null at once and runs onCancelled instead of
        // onPostExecute.
        if (!FileDownloader.checkNetworkEnabled()) {
            cancel(true);
        }
    }
}
