/*
 * Drives the main WebView for SmartIVRController: it counts navigation requests, page finishes and
 * history updates on the host, passes page start and finish on to it, and chooses how each URL
 * scheme is handled. "local:" URLs are reloaded in the WebView, and http(s) URLs stay inside only
 * when they start with an inner_prefix entry; other web URLs go to an external app. "app:" starts
 * an activity, and "tel:" or "telwoh:" dial a number. backPressed is set when a URL is offered and
 * cleared when a page finishes.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import jp.co.quadenia.mobileselectsdk.network.Logger;

class SmartIVRWebViewClient extends WebViewClient {
    final SmartIVRController host;

    SmartIVRWebViewClient(SmartIVRController host) {
        this.host = host;
    }

    /*
     * Counts the history updates
     *
     * @param WebView view: Web View Management
     *
     * @param String  url: URL added to the history
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        Logger.logDebug(SmartIVRController.logTag, String.format("doUpdateVisitedHistory(%s, %b)", url, isReload));
        // Every history update, reloads included, adds to this counter.
        this.host.historyUpdateCount++;

        super.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onPageFinished(WebView mainWebView, String mainUrl) {
        Logger.logDebug(SmartIVRController.logTag, String.format("onPageFinished(%s): start!!", mainUrl));

        this.host.pageEndCount += 1;
        Logger.logDebug(SmartIVRController.logTag, String.format("override: %d, started: %d, finished: %d, update: %d", this.host.requestCount, this.host.pageStartCount, this.host.pageEndCount, this.host.historyUpdateCount));
        // The host receives its own mainWebView rather than the view passed to this callback.
        this.host.onPageFinished(mainUrl, this.host.mainWebView);

        super.onPageFinished(mainWebView, mainUrl);

        this.host.backPressed  = false;
        if (this.host.suppressAnnounce) {
            this.host.resetCounters();
        }

        Logger.logDebug(SmartIVRController.logTag, String.format("onPageFinished(%s): end...", mainUrl));
    }

    /*
     * At the start of loading
     *
     * @param WebView mainWebView: Web View Management
     *
     * @param String  mainUrl: URL to display
     */
    @Override
    public void onPageStarted(WebView mainWebView, String mainUrl, Bitmap favicon) {
        Logger.logDebug(SmartIVRController.logTag, String.format("onPageStarted(%s): start!!", mainUrl));

        this.host.onPageStarted(mainUrl);

        super.onPageStarted(mainWebView, mainUrl, favicon);

        Logger.logDebug(SmartIVRController.logTag, String.format("onPageStarted(%s): end...", mainUrl));
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.logDebug(SmartIVRController.logTag, String.format("onReceivedError(%d, %s, %s)", errorCode, description, failingUrl));
        super.onReceivedError(view, errorCode, description, failingUrl);
        // After the error is logged and passed to the base class, the WebView steps back to the
        // previous page in its history.
        view.goBack();
    }

    /*
     * Handles the special URL schemes before the WebView loads them
     *
     * @param  WebView mainWebView: Web View Management
     *
     * @param  mainUrl: URL to display
     *
     * @return boolean: Whether to continue the execution of the process, returns true if it does not continue
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView mainWebView, String mainUrl) {
        Logger.logDebug(SmartIVRController.logTag, String.format("shouldOverrideUrlLoading(%s): start!!", mainUrl));
        // requestCount grows for every URL offered here, whether or not the WebView ends up
        // loading it.
        this.host.requestCount += 1;

        // Set until the page finishes loading
        this.host.backPressed = true;

        if (mainUrl.indexOf("local:") == 0) {
            this.host.setInternetWaiting(false);
            String strLocal = mainUrl.substring(6);
            mainWebView.loadUrl(strLocal);
            return true;
        } else if (mainUrl.indexOf("http://") == 0 || mainUrl.indexOf("https://") == 0) {
            if (this.host.ivrConfig.inner_prefix != null) {
                int size = this.host.ivrConfig.inner_prefix.size();
                for (int i = 0; i < size; i++) {
                    // Only a match at the start counts, so a URL that contains an inner_prefix
                    // entry further along is not kept in the WebView.
                    if (mainUrl.indexOf(this.host.ivrConfig.inner_prefix.get(i)) == 0) {
                        this.host.setInternetWaiting(true);

                        // Matching URLs turn internet waiting on and fall back to the base class,
                        // which lets the WebView load them.
                        return super.shouldOverrideUrlLoading(mainWebView, mainUrl);
                    }
                }
            }

            try {
                this.host.pageHistory.addEntry(mainUrl);

                // Any other web URL is recorded in pageHistory and offered to external apps; the
                // activity finishes only if an app can handle it, and the WebView never loads the
                // URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mainUrl));
                PackageManager packageManager = this.host.activity.getPackageManager();
                List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);

                if (activities.size() > 0) {
                    this.host.activity.startActivity(intent);
                    this.host.activity.finish();
                }
            } catch (Exception appInfoException) {
                Logger.logDebug(SmartIVRController.logTag, appInfoException.toString());
            }
            return true;
        } else if (mainUrl.indexOf("app:") == 0) {
            // The URL goes into pageHistory and the activity finishes only when SmartIVRUtils
            // reports that the launch succeeded.
            if (SmartIVRUtils.startActivity(this.host.activity, mainUrl)) {
                this.host.pageHistory.addEntry(mainUrl);

                this.host.activity.finish();
            }

            return true;
        } else if (mainUrl.indexOf("tel:") == 0) {

            // The length check needs at least one character after "tel:", and touchBlocked stops a
            // second tap from dialling again; "tel:123" dials "123".
            if (mainUrl.length() > 4 && !this.host.touchBlocked) {
                this.host.blockTouch(this.host.activity);

                this.host.pageHistory.addEntry(mainUrl);

                this.host.waitDialog.show();

                SmartIVRUtils.callPhone(this.host.activity, mainUrl.substring(4));

                this.host.finishOnPause = true;
            }

            return true;
        } else if (mainUrl.indexOf("telwoh:") == 0) {
            // Same steps as for tel:, but "telwoh:" is seven characters long, so "telwoh:123"
            // dials "123" through callPhoneWithoutHistory.
            if (mainUrl.length() > 7 && !this.host.touchBlocked) {
                this.host.blockTouch(this.host.activity);

                this.host.pageHistory.addEntry(mainUrl);

                this.host.waitDialog.show();

                SmartIVRUtils.callPhoneWithoutHistory(this.host.activity, mainUrl.substring(7));

                this.host.finishOnPause = true;
            }

            return true;
        }

        // Unrecognised schemes turn internet waiting off and leave loading to the base class.
        this.host.setInternetWaiting(false);

        return super.shouldOverrideUrlLoading(mainWebView, mainUrl);
    }
}
