/*
 * Static wrappers over URLDecoder and URLEncoder for form-style encoding in a named charset; an
 * unknown charset name throws UnsupportedEncodingException, and encode turns spaces into '+'.
 */
package jp.co.quadenia.mobileselectsdk.network;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlCodec {
  public static String decode(String urlText, String encode) throws UnsupportedEncodingException {
    return URLDecoder.decode(urlText, encode);
  }

  public static String encode(String urlText, String encode) throws UnsupportedEncodingException {
    return URLEncoder.encode(urlText, encode);
  }


}
