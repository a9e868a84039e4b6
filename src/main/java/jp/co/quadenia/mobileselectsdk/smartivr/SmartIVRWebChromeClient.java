/*
 * WebChrome client that abandons a page load when the host reports an internet timeout while
 * progress is still below 100.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class SmartIVRWebChromeClient extends WebChromeClient {
    final SmartIVRController host;

    SmartIVRWebChromeClient(SmartIVRController hostObject) {
        this.host = hostObject;
    }

    @Override
    public void onProgressChanged(WebView mainWebView, int animProgress) {

        super.onProgressChanged(mainWebView, animProgress);

        if (animProgress < 100 && this.host.isInternetTimedOut()) {
            this.host.suppressAnnounce = true;
            this.host.internetWaiting = false;

            // It first marks announcements suppressed and waiting over, then stops loading, goes
            // back a page and calls the host's timeout handler.
            mainWebView.stopLoading();

            mainWebView.goBack();

            this.host.onTimeout();
        }

    }
}
