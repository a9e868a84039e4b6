package jp.co.quadenia.mobileselectsdk.smartivr;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class SmartIVRPreloadWebViewClient extends WebViewClient {
    final SmartIVRController host;

    SmartIVRPreloadWebViewClient(SmartIVRController owner) {
        host = owner;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The base behaviour runs first, then the controller advances the preload queue.
        host.loadNextQueuedUrl(url, view);
    }
}
