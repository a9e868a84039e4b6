/*
 * Sends HTTP GET and POST requests through the Apache HttpClient, using connect and read timeouts
 * set per instance, and offers static helpers that read or toggle the device's network state. Each
 * public do* method fixes GET or POST and hands off to one of three methods: download buffers a
 * 200 body into bytes, downloadFile writes those bytes through FileUtils, and send decodes a 200
 * body as UTF-8 text. These reach execute, which picks executeGet or executePost, and each of
 * those builds a fresh client through createClient. The code of each received response lands in
 * the shared statusCode field, which getStatusCode reads. The static helpers build the form data
 * and the extra query parameters for requests, and report connectivity as a bitmask of the
 * *_CONNECTED flags.
 */
package jp.co.quadenia.mobileselectsdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpTransport {

    private static final String TAG;

    /**
     * Bit flags that isNetworkConnected combines. The static block sets them to 0 for none, 1 for
     * mobile, 2 for Wi-Fi, 4 for other, and 3 for both.
     */
    public static int BOTH_CONNECTED;
    public static int MOBILE_CONNECTED;
    public static int NOT_CONNECTED;
    public static int OTHER_CONNECTED;
    public static int WIFI_CONNECTED;

    /**
     * Timeouts in milliseconds. createClient applies them to every client it builds, and
     * UrlConnectionTransport applies them to each connection.
     */
    protected int connectTimeout;
    protected int readTimeout;
    /**
     * HTTP status of the most recent response, 0 until one arrives. If a request throws before a
     * response comes, the field is left unchanged, so it can still hold a previous call's code.
     */
    protected int statusCode;

    static {
        TAG = HttpTransport.class.getSimpleName();
        NOT_CONNECTED = 0;
        MOBILE_CONNECTED = 1;
        WIFI_CONNECTED = 2;
        OTHER_CONNECTED = 4;
        BOTH_CONNECTED = MOBILE_CONNECTED | WIFI_CONNECTED;
    }

    public HttpTransport(int connTimeout, int sockTimeout) {
        connectTimeout = connTimeout;
        readTimeout = sockTimeout;
        statusCode = 0;
    }

    /**
     * Builds a fresh client for every call. The timeouts are read back from the client's params
     * only to log the values that createClient set.
     */
    private HttpResponse executeGet(String mUrl) throws IOException {
        DefaultHttpClient client = createClient();
        HttpGet req = new HttpGet(mUrl);
        req.setHeader("Connection", "Keep-Alive");

        HttpParams params = client.getParams();
        int t1 = HttpConnectionParams.getConnectionTimeout(params);
        int t2 = HttpConnectionParams.getSoTimeout(params);
        Logger.logDebug(
                this.getClass().getSimpleName(),
                String.format("timeout connection: %d, socket: %d", t1, t2));

        return client.execute(req);
    }

    /**
     * Sends mData as a form-encoded body. setChunked(false) sends the entity with a Content-Length
     * instead of chunked transfer. The User-Agent goes out both as this header and as the client's
     * http.useragent parameter set in createClient.
     */
    private HttpResponse executePost(String mUrl, String mData) throws IOException {
        Logger.logDebug(
                this.getClass().getSimpleName(),
                String.format("%s%s", mUrl, mData));

        DefaultHttpClient client = createClient();
        HttpPost req = new HttpPost(mUrl);

        StringEntity re = new StringEntity(mData);
        re.setChunked(false);
        re.setContentType("application/x-www-form-urlencoded");
        req.setEntity(re);

        String ua = UserAgent.getUserAgent();
        if (ua instanceof String && ua.length() > 0) {
            req.setHeader("User-Agent", ua);
        }

        HttpParams params = client.getParams();
        int t1 = HttpConnectionParams.getConnectionTimeout(params);
        int t2 = HttpConnectionParams.getSoTimeout(params);
        Logger.logDebug(
                this.getClass().getSimpleName(),
                String.format("timeout connection: %d, socket: %d", t1, t2));

        return client.execute(req);
    }

    /**
     * Applies the instance timeouts to a new client. A null or empty user agent fails the check,
     * so the client keeps its default agent.
     */
    private DefaultHttpClient createClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, readTimeout);

        String ua = UserAgent.getUserAgent();
        if (ua instanceof String && ua.length() > 0) {
            params.setParameter("http.useragent", ua);
            Logger.logDebug(TAG, String.format("user agent: %s", ua));
        }

        return httpClient;
    }

    /**
     * Any exception, including one from a null manager, is logged and reported as false. So
     * "disabled" and "could not tell" give the same result.
     */
    private static boolean queryWifiEnabled(WifiManager wm) {
        boolean result = false;
        try {
            result = wm.isWifiEnabled();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return result;
    }

	private HttpResponse execute(boolean isGet, String mUrl, String mData) throws IOException {
        if (isGet) {
            return executeGet(mUrl);
        } else {
            return executePost(mUrl, mData);
        }
    }

    /**
     * Returns false when there is no active network or it is not connected, and true otherwise.
     * Unlike isNetworkConnected, exceptions here are not caught.
     */
    public static boolean checkNetworkEnabled(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni;
        if ((ni = cm.getActiveNetworkInfo()) == null) {
            return false;
        }

        if (!ni.isConnected()) {
            return false;
        }

        // Both branches return true, so any connected active network counts, whatever its type.
        // A network without a type name (as on a test host) is treated like any other.
        String typeName = ni.getTypeName() instanceof String ? ni.getTypeName().toUpperCase() : "";
        Logger.logDebug(TAG, typeName);
        if (typeName.equals("WIFI") || typeName.equals("MOBILE")) {
            return true;
        }

        return true;
    }

    /**
     * Builds the extra query string "&sd=<seconds>&session_key=<token>". mData must start with
     * "data="; a null value, an empty value or any other prefix yields "". The text after the
     * prefix is URL-decoded and used as the key, or used as it is if decoding fails.
     */
    public static String createAddParams(String mUrl, String mData) {
        String result = "";

        if (mData instanceof String && mData.length() > 0) {
            if (mData.startsWith("data=")) {
                mData = mData.substring(5);
            } else {
                return "";
            }
        } else {
            return "";
        }

        String decKey = "";
        try {
            decKey = UrlCodec.decode(mData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            decKey = mData;
        }

        // Unix time in seconds, cast to int. The same value goes into both the encrypted text and
        // the sd parameter.
        String dateStr = String.valueOf((int) (System.currentTimeMillis() / 1000));

        String hostname = "";
        if (mUrl.startsWith("https://")) {
            hostname = mUrl.substring(8);
        } else if (mUrl.startsWith("http://")) {
            hostname = mUrl.substring(7);
        }
        if (hostname.endsWith("/")) {
            hostname = hostname.substring(0, hostname.length() - 1);
        }

        // For example, "host/api" at 1000 seconds becomes "host/api1000" before it is passed to
        // DeviceInfo.encrypt with the decoded key. A key or algorithm failure returns "" rather
        // than a partial string.
        hostname += dateStr;
        try {
            hostname = DeviceInfo.encrypt(hostname, decKey);
        } catch (InvalidKeyException e1) {
            Logger.printStackTrace(e1);
            return "";
        } catch (NoSuchAlgorithmException e1) {
            Logger.printStackTrace(e1);
            return "";
        }

        // If URL-encoding fails, the encrypted text is used unencoded.
        try {
            hostname = UrlCodec.encode(hostname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.printStackTrace(e);
        }

        result = String.format("&sd=%s&session_key=%s", dateStr, hostname);

        return result;
    }

	/**
	 * Produces "data=" plus the URL-encoded text
	 * {'data':[{'date':'<seconds>'}],'total_results':'1'}. This is the form createAddParams
	 * accepts: it strips the prefix and decodes the rest back into this text to use as its key. If
	 * encoding fails, the raw text follows the prefix.
	 */
	public static String getDataParam() {
        String result = String.format("{'data':[{'date':'%s'}],'total_results':'1'}",
                (int) (System.currentTimeMillis() / 1000));
        try {
            result = "data=" + UrlCodec.encode(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            result = "data=" + result;
            Logger.printStackTrace(e);
        }
        return result;
    }

    /**
     * Each of these wrappers calls isNetworkConnected anew and tests its flags. With a value of 3,
     * isMobileConnected, isWifiConnected and isBothConnected are all true.
     */
    public static boolean isBothConnected(Context ctx) {
        return ((isNetworkConnected(ctx) & BOTH_CONNECTED) == BOTH_CONNECTED);
    }

    public static boolean isMobileConnected(Context ctx) {
        return ((isNetworkConnected(ctx) & MOBILE_CONNECTED) == MOBILE_CONNECTED);
    }

    /**
     * Returns NOT_CONNECTED when there is no connected active network or when any call throws.
     * Otherwise it ORs in MOBILE_CONNECTED and WIFI_CONNECTED for each of those types reported
     * connected, giving 1, 2 or 3. When the active network is neither type it falls back to
     * OTHER_CONNECTED (4), so any connected active network yields a nonzero value.
     */
    public static int isNetworkConnected(Context ctx) {
        int result = NOT_CONNECTED;

        try {
            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo ni;
            if ((ni = cm.getActiveNetworkInfo()) == null) {
                return result;
            }

            if (!ni.isConnected()) {
                return result;
            }

            result = NOT_CONNECTED;
            ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (ni != null) {
                if (ni.isConnected()) {
                    result |= MOBILE_CONNECTED;
                }
            }

            ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (ni != null) {
                if (ni.isConnected()) {
                    result |= WIFI_CONNECTED;
                }
            }

            if (result == NOT_CONNECTED) {
                result = OTHER_CONNECTED;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            result = NOT_CONNECTED;
        }

        return result;
    }

    /**
     * True for any nonzero result, OTHER_CONNECTED included.
     */
    public static boolean isSomethingConnected(Context ctx) {
        return (isNetworkConnected(ctx) > NOT_CONNECTED);
    }

    public static boolean isWifiConnected(Context ctx) {
        return ((isNetworkConnected(ctx) & WIFI_CONNECTED) == WIFI_CONNECTED);
    }

    public static boolean isWifiEnabled(Context ctx) {
        boolean result = false;

        try {
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            result = queryWifiEnabled(wm);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return result;
    }

    public static boolean setWifiDisabled(Context ctx) {
        return setWifiEnabled(ctx, false);
    }

    public static boolean setWifiEnabled(Context ctx) {
        return setWifiEnabled(ctx, true);
    }

    /**
     * Calls WifiManager.setWifiEnabled only when the current state differs from the one asked for.
     * If Wi-Fi is already in that state, the method returns false, the same as a failed or
     * throwing call, so false does not mean the state is wrong.
     */
    public static boolean setWifiEnabled(Context ctx, boolean enabled) {
        boolean result = false;

        try {
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (queryWifiEnabled(wm) != enabled) {
                result = wm.setWifiEnabled(enabled);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return result;
    }

    /**
     * Reads a 200 body into memory in 1024-byte chunks and returns the filled buffer. 404 and 408
     * are logged and return null. Any other status also returns null, because baos is never
     * created, and a thrown exception is logged and returns null. statusCode is set before the
     * body is read, so it is valid even when null comes back.
     */
    @SuppressWarnings("resource")
	protected ByteArrayOutputStream download(boolean isGet, String mUrl, String mData) {
		BufferedInputStream bis;
		ByteArrayOutputStream baos = null;
		try {
            HttpResponse response = execute(isGet, mUrl, mData);

            statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                bis = new BufferedInputStream(response.getEntity().getContent(), 1024);
                baos = new ByteArrayOutputStream();
                byte[] line = new byte[1024];
                int size = 0;
                while ((size = bis.read(line)) != -1) {
                    baos.write(line, 0, size);
                }
                baos.flush();
                baos.close();
                bis.close();
            } else if (statusCode == 404){
            	Logger.logDebug(getClass().getSimpleName(), "doDownload: not found...");
            	return null;
            } else if (statusCode == 408) {
            	Logger.logDebug(getClass().getSimpleName(), "doDownload: time out...");
            	return null;
            }

		} catch (Exception e) {
			Logger.printStackTrace(e);
    		return null;
		}

		return baos;
	}

	/**
	 * Returns false when download returns null, and otherwise the result of FileUtils.writeFile
	 * with the buffered bytes. The call to download is virtual, so a subclass override is used.
	 */
	protected boolean downloadFile(Context ctx, String mFileName, boolean isGet ,String mUrl, String mData) {
        ByteArrayOutputStream out = download(isGet, mUrl, mData);
        if (out == null) {
        	return false;
        }

        return FileUtils.writeFile(ctx, mFileName, out);
    }

	/**
	 * Returns the body decoded as UTF-8 only for status 200. Every other status gives null, and so
	 * does any exception; the status is still recorded unless the request itself failed.
	 */
	protected String send(boolean isGet, String mUrl, String mData) {
        String body = null;

        try {
            HttpResponse response = execute(isGet, mUrl, mData);

            statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                body = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                body = null;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        }

        return body;
    }

    /**
     * The public do* methods only fix the method. GET passes null data, and POST passes mData
     * unchanged as the already-encoded form body.
     */
    public ByteArrayOutputStream doGetDownload(String mUrl) {
		return download(true, mUrl, null);
	}

	public boolean doGetDownloadFile(Context ctx, String mFileName, String mUrl) {
		return downloadFile(ctx, mFileName, true, mUrl, null);
	}

    public String doGetSend(String mUrl) {
        return send(true, mUrl, null);
    }

	public ByteArrayOutputStream doPostDownload(String mUrl, String mData) {
		return download(false, mUrl, mData);
	}

	public boolean doPostDownloadFile(Context ctx, String mFileName, String mUrl, String mData) {
		return downloadFile(ctx, mFileName, false, mUrl, mData);
	}

    public String doPostSend(String mUrl, String mData) {
        return send(false, mUrl, mData);
    }

    public int getStatusCode() {
        return statusCode;
    }

}
