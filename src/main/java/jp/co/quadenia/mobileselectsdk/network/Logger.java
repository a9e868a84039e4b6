package jp.co.quadenia.mobileselectsdk.network;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Logger
 */
public class Logger {
	/**
	 * Final and set once at class load, so changing the environment needs a rebuild.
	 */
	public static final boolean DEBUG;

	static {
		switch (AppConfig.ENVIRONMENT) {
			case STAGING:
			case DEVELOPMENT:
				DEBUG = true;
				break;
			case PRODUCTION:
			// The default branch keeps logging off for any environment added later.
			default:
				DEBUG = false;
				break;
		}
	}

	/**
	 * Toast
	 *
	 * @param context
	 * @param msg
	 */
	public static void showText(Context context, CharSequence msg) {
		// The toast appears only in debug builds and must be called on a thread with a Looper.
		if (DEBUG) {
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * printStackTrace
	 *
	 * @param e
	 */
	public static void printStackTrace(Exception e) {
		if(DEBUG) {
			e.printStackTrace();
		}
	}

	/**
	 * debug
	 *
	 * @param tag
	 * @param msg
	 * @return
	 */
	public static int logDebug(String tag, String msg) {
		// -1 means nothing was logged; otherwise this holds what Log.d returned.
		int result = -1;
		if (DEBUG) {
			result = Log.d(tag, msg);
		}
		return result;
	}

	/**
	 * The short names delegate to the long ones, so the DEBUG gate applies to both.
	 */
	public static int d(String tag, String msg) {
		return Logger.logDebug(tag, msg);
	}
	/**
	 * debug
	 *
	 * @param tag
	 * @param msg
	 * @param tr
	 * @return
	 */
	public static int logDebug(String tag, String msg, Throwable tr) {
		int result = -1;
		if (DEBUG) {
			result = Log.d(tag, msg, tr);
		}
		return result;
	}

	public static int d(String tag, String msg, Throwable tr) {
		return Logger.logDebug(tag, msg, tr);
	}

	/**
	 * error
	 *
	 * @param tag
	 * @param msg
	 * @return
	 */
	public static int logError(String tag, String msg) {
		int result = -1;
		if (DEBUG) {
			result = Log.e(tag, msg);
		}
		return result;
	}

	public static int e(String tag, String msg) {
		return Logger.logError(tag, msg);
	}

	/**
	 * error
	 *
	 * @param tag
	 * @param msg
	 * @param tr
	 * @return
	 */
	public static int logError(String tag, String msg, Throwable tr) {
		int result = -1;
		if (DEBUG) {
			result = Log.e(tag, msg, tr);
		}
		return result;
	}

	public static int e(String tag, String msg, Throwable tr) {
		return Logger.logError(tag, msg, tr);
	}

	/**
	 * info
	 *
	 * @param tag
	 * @param msg
	 * @return
	 */
	public static int logInfo(String tag, String msg) {
		int result = -1;
		if (DEBUG) {
			result = Log.i(tag, msg);
		}
		return result;
	}

	public static int i(String tag, String msg) {
		return Logger.logInfo(tag, msg);
	}

	/**
	 * info
	 *
	 * @param tag
	 * @param msg
	 * @param tr
	 * @return
	 */
	public static int logInfo(String tag, String msg, Throwable tr) {
		int result = -1;
		if (DEBUG) {
			result = Log.i(tag, msg, tr);
		}
		return result;
	}

	public static int i(String tag, String msg, Throwable tr) {
		return Logger.logInfo(tag, msg, tr);
	}
	/**
	 * verbose
	 *
	 * @param tag
	 * @param msg
	 * @return
	 */
	public static int verbose(String tag, String msg) {
		int result = -1;
		if (DEBUG) {
			result = Log.v(tag, msg);
		}
		return result;
	}

	public static int v(String tag, String msg) {
		return Logger.verbose(tag, msg);
	}

	/**
	 * verbose
	 *
	 * @param tag
	 * @param msg
	 * @param tr
	 * @return
	 */
	public static int verbose(String tag, String msg, Throwable tr) {
		int result = -1;
		if (DEBUG) {
			result = Log.v(tag, msg, tr);
		}
		return result;
	}

	public static int v(String tag, String msg, Throwable tr) {
		return Logger.verbose(tag, msg, tr);
	}

	/**
	 * warning
	 *
	 * @param tag
	 * @param msg
	 * @return
	 */
	public static int warning(String tag, String msg) {
		int result = -1;
		if (DEBUG) {
			result = Log.w(tag, msg);
		}
		return result;
	}

	public static int w(String tag, String msg) {
		return Logger.warning(tag, msg);
	}

	/**
	 * warning
	 *
	 * @param tag
	 * @param msg
	 * @param tr
	 * @return
	 */
	public static int warning(String tag, String msg, Throwable tr) {
		int result = -1;
		if (DEBUG) {
			result = Log.w(tag, msg, tr);
		}
		return result;
	}

	public static int w(String tag, String msg, Throwable tr) {
		return Logger.warning(tag, msg, tr);
	}
}
