package jp.co.quadenia.mobileselectsdk.smartivr;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class SmartIVRWebViewClient extends WebViewClient {
    final SmartIVRController activity;

    SmartIVRWebViewClient(SmartIVRController owner) {
        activity = owner;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The base behaviour runs first, then the controller advances the preload queue.
        activity.loadNextQueuedUrl(url, view);
    }
}
