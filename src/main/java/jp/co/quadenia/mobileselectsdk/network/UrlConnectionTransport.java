/*
 * Re-implements download and send on HttpURLConnection while keeping HttpTransport's public do*
 * entry points, which reach these overrides through dynamic dispatch, so those calls do not use
 * the Apache client. Both overrides open a connection through openConnection with the inherited
 * timeouts and user agent, and write the POST body if there is one. They then record the response
 * code in the inherited statusCode, read a 200 body with readStream or readString, and disconnect
 * the connection in finally. Failures are logged and turned into null rather than thrown.
 */
package jp.co.quadenia.mobileselectsdk.network;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlConnectionTransport extends HttpTransport {

    static final String TAG = UrlConnectionTransport.class.getSimpleName();

    public UrlConnectionTransport(int mConnectTimeout, int mSocketTimeout) {
        super(mConnectTimeout, mSocketTimeout);
    }

    /**
     * Copies the response body into memory and returns null for a null connection. Each stream is
     * closed in its own try, so a failure to close one does not skip the others.
     */
    ByteArrayOutputStream readStream(HttpURLConnection con) {
        if (con == null) {
            return null;
        }

        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        InputStream is = null;
        try {
            is = con.getInputStream();
            bis = new BufferedInputStream(is, 1024);
            baos = new ByteArrayOutputStream();
            byte[] line = new byte[1024];
            int size = 0;
            while ((size = is.read(line)) != -1) {
                baos.write(line, 0, size);
            }
            baos.flush();
        } catch (Exception e) {
        	// whatever was read before the failure is still returned
        	Logger.printStackTrace(e);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                	Logger.printStackTrace(e);
                }
                // An empty body is reported as null, the same as a failure before any byte
                // arrived.
                if (baos.size() <= 0) {
                    baos = null;
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                	Logger.printStackTrace(e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                	Logger.printStackTrace(e);
                }
            }
        }
        return baos;
    }

    /**
     * Unlike the base version, this treats every non-200 status, 404 and 408 included, the same
     * way: it returns null with no separate log line. An exception is logged and also yields null
     * once the finally block has disconnected.
     */
    @Override
	protected ByteArrayOutputStream download(boolean isGet, String mUrl, String mData) {
        Logger.logDebug(
                TAG,
                String.format("doDownload(%b, %s, %s)", isGet, mUrl, mData));

        // The request is sent from connect inside openConnection, before any POST body is
        // written.
        boolean isPost = !isGet;

        HttpURLConnection con = null;
        ByteArrayOutputStream baos = null;
        try {
			con = openConnection(isPost, mUrl);

			if (!isGet) {
                // PrintStream encodes mData with the platform default charset. Closing it closes
                // the connection's output stream, which ends the chunked body before
                // getResponseCode is read.
                PrintStream ps = new PrintStream(con.getOutputStream());
                ps.print(mData);
                ps.close();
            }

            // If openConnection or the write throws, this line is skipped and statusCode keeps its
            // previous value, which the log line below then prints.
            statusCode = con.getResponseCode();

            if (statusCode == 200) {
                baos = readStream(con);
            }
		} catch (Exception e) {
			Logger.printStackTrace(e);

		} finally {
            if (con != null) {
                con.disconnect();
            }
        }

        Logger.logDebug(TAG, String.format("getResponseCode: %d", statusCode));

        return baos;
    }

    /**
     * For POST, setDoOutput allows a request body and setChunkedStreamingMode(0) streams it in
     * chunks of the default size, so no Content-Length is needed. Request settings must come
     * before connect, so the user agent is set here first. The caller gets back an already
     * connected connection and must disconnect it.
     */
    HttpURLConnection openConnection(boolean isPost, String mUrl) throws IOException {
        URL url = new URL(mUrl);

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        if (isPost) {
            con.setDoOutput(true);
            con.setChunkedStreamingMode(0);
        }

        String ua = UserAgent.getUserAgent();
        if (ua instanceof String && ua.length() > 0) {
            con.setRequestProperty("User-Agent", ua);
            Logger.logDebug(TAG, String.format("user agent: %s", ua));
        }

        con.connect();

        return con;
    }

    /**
     * Decodes the body as UTF-8 in 1024-char chunks. Unlike readStream, any failure returns null
     * rather than partial text.
     */
    String readString(HttpURLConnection con) {
        if (con == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String result = null;
        try {
            is = con.getInputStream();
            isr = new InputStreamReader(is, "UTF-8");
            br = new BufferedReader(isr);
            char[] buffer = new char[1024];
            int size;
            // The body is read as it came, line breaks included.
            while ((size = br.read(buffer)) != -1) {
                sb.append(buffer, 0, size);
            }
            result = sb.toString();
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                	Logger.printStackTrace(e);
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception e) {
                	Logger.printStackTrace(e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                	Logger.printStackTrace(e);
                }
            }
        }

        return result;
    }

    /**
     * Follows the same flow as download, but reads the body as text through readString. Non-200
     * statuses and exceptions give null.
     */
    @Override
	protected String send(boolean isGet, String mUrl, String mData) {
        Logger.logDebug(
                TAG,
                String.format("doSend(%b, %s, %s)", isGet, mUrl, mData));

        boolean isPost = !isGet;

        HttpURLConnection con = null;
        String body = null;
        try {
            con = openConnection(isPost, mUrl);

            if (!isGet) {
                PrintStream ps = new PrintStream(con.getOutputStream());
                ps.print(mData);
                ps.close();
            }

            statusCode = con.getResponseCode();

            if (statusCode == 200) {
                body = readString(con);
            } else {
                body = null;
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        Logger.logDebug(TAG, String.format("getResponseCode: %d", statusCode));

        return body;
    }
}
