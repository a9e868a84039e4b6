/*
 * Runnable that, when run, passes its stored string to SmartIVRUtils.loadUrl for the host's main
 * WebView, which is read at run time.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

class LoadUrlTask implements Runnable {
    final SmartIVRController host;
    private final String url;

    LoadUrlTask(final SmartIVRController host, String url) {
        this.host = host;
        this.url = url;
    }

    @Override
    public void run() {
        SmartIVRUtils.loadUrl(this.host.mainWebView, this.url);
    }
}
