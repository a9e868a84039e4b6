/*
 * Keeps in static fields a WebView's default user agent, read once, and a suffix that getUserAgent
 * appends to it.
 */
package jp.co.quadenia.mobileselectsdk.network;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class UserAgent {
  static String userAgent;// webviewなどから得たUserAgentを格納しておく場所
  static String addString;
  static final String TAG = UserAgent.class.getSimpleName();
  public static String getAddString() {
    return addString;
  }
  public static String getUserAgent() {
    Logger.logDebug(TAG, "UserAgent: " + userAgent + addString);
    // Before setUserAgent has run both parts are null, and the concatenation yields "nullnull".
    return userAgent + addString;
  }
  public static void setUserAgent(Context context, String addString) {
    if (UserAgent.addString == null || !UserAgent.addString.equals(addString)) {
      UserAgent.addString = addString;
    }
    // A WebView is created only on the first call; later calls just replace the suffix.
    if (userAgent==null) {
      WebView webview = new WebView(context);
      WebSettings settings = webview.getSettings();
      userAgent = settings.getUserAgentString();
    }
  }
}
