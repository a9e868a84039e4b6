/*
 * A bridge object whose @JavascriptInterface methods are exposed to WebView scripts, each
 * forwarding to the SmartIVRController or the static QuadeNiaSDKFacade. Most wrappers catch any
 * exception, log it, and return a default such as false, null, 0, OPT_NOT_YET or NOT_CONNECTED.
 * Others, such as callPhone, changeSpeaker, checkURL, registerNCI and setSpeaker, let exceptions
 * pass. Several methods are plain aliases, for example the push* methods and callPhoneWithHistory.
 * WebView invokes bridge methods on its own background thread rather than the UI thread.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import java.util.Locale;

import jp.co.quadenia.mobileselectsdk.MSSDKOptReceiver;
import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.HttpTransport;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * JsInterfaceクラス.
 */
public class SmartIVRJsInterface {
	private static final String TAG = SmartIVRJsInterface.class.getSimpleName();
	/** コントローラクラス. */
	private SmartIVRController controller = null;

    /**
     * コンストラクタ.
     * @param controller コントローラクラス.
     */
	public SmartIVRJsInterface(SmartIVRController controller) {
		// Not checked for null; almost every method dereferences it.
		this.controller = controller;
	}

	/**
	 * SDKのインターフェース名を返す.
	 * @return 文字列
	 */
	public static String Name() {
		// A fixed name; a WebView that registers this object under it exposes the methods to
		// scripts as SmartIVR.method().
		return "SmartIVR";
	}

	/** 直接通話. */
	@JavascriptInterface
	public boolean callPhone() {
		Logger.logDebug(TAG, "callPhone::start");
		// No try block here, so a controller exception propagates into the bridge call.
		boolean retvalue = controller.callPhone();
		Logger.logDebug(TAG, "callPhone::end");
		return retvalue;
	}

	/** 直接通話(捕捉番号を通話).
	 * @return 捕捉番号が設定済みで直接通話を開始した場合はTRUEを、そうでない場合はFALSEを返す. */
	@JavascriptInterface
	public boolean callPhoneToInterceptNumber() {
		// Simply delegates to callPhone, with no separate check of its own.
		return callPhone();
	}

    /**
     * 直接通話(発信先設定指定).
     * @param number 発信先に設定する番号.
     * @return TRUE通話を試行した場合、FALSEその他.
     */
	@JavascriptInterface
    public boolean callPhoneToNumber(String number) {
		// Stays false if the controller throws.
		boolean retvalue = false;
		try {
            retvalue = controller.callPhone(number, false);

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return retvalue;
    }

    /** 直接通話(Deprecated). */
    @JavascriptInterface
    @Deprecated
    public boolean callPhoneWithHistory() {
        // Behaves exactly like callPhone.
        return callPhone();
    }

    /**
     * 通話履歴に残さずに直接通話.
     * @return 通話を行う場合はTRUE,　そうでない場合はFALSE
     */
    @JavascriptInterface
    public boolean callPhoneWithoutHistory() {
        Logger.logDebug(TAG, "callPhoneWithHistory::start");
        boolean retvalue = controller.callPhoneWithoutHistory();
        Logger.logDebug(TAG, "callPhoneWithHistory::end");
        return retvalue;
    }

    /**
     * スピーカ起動設定 設定・解除.
     */
    @JavascriptInterface
    public boolean changeSpeaker() {
    	// Exceptions from the controller are not caught.
    	return controller.changeSpeaker();
    }

    /**
     * 自端末のオプトイン・アウト状態を確認する.
     * @return オプトイン状態の場合はMSSDKOptReceiver.OPT_IN、オプトアウト状態の場合はMSSDKOptReceiver.OPT_OUT。
     *         まだ未確認状態の場合はMSSDKOptReceiver.OPT_NOT_YET。
     */
    @JavascriptInterface
    public int checkOpt() {
        // Returned unchanged when the facade throws.
        int opt = MSSDKOptReceiver.OPT_NOT_YET;

        try {
            opt = QuadeNiaSDKFacade.checkOpt();

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return opt;
    }

    /**
     * 指定した電話番号のオプトイン・アウト状態を確認する.
     * @param number 確認する電話番号.
     * @return オプトイン状態の場合はMSSDKOptReceiver.OPT_IN、オプトアウト状態の場合はMSSDKOptReceiver.OPT_OUT。
     *         まだ未確認状態の場合はMSSDKOptReceiver.OPT_NOT_YET。
     */
    @JavascriptInterface
    public int checkOpt(String number) {
        int opt = MSSDKOptReceiver.OPT_NOT_YET;

        try {
            opt = QuadeNiaSDKFacade.checkOpt(number);

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return opt;
    }

	@JavascriptInterface
	public String checkURL(String url) {
	    // Fills in 10000 as the timeout passed on to the facade.
	    return checkURL(url, 10000);
	}

	@JavascriptInterface
	public String checkURL(String url, int timeout) {
		// No exception handling, unlike most wrappers here.
		return QuadeNiaSDKFacade.checkURL(url, timeout);
	}

	@JavascriptInterface
    public boolean checkURLAsync(String url, int timeout, String successCallback, String failedCallback) {
	    // True only means the task was posted; the URL result arrives later through the named
	    // script callbacks.
	    boolean status = true;

	    try {
	        // Any exception while building the Handler or posting the task is logged and makes
	        // this return false. The same handler is also passed into the task.
	        Handler handler = new Handler(controller.createJsCallback(successCallback, failedCallback));
	        handler.post(new UrlCheckTask(this, url, timeout, handler));

	    } catch (Exception e) {
	        Logger.printStackTrace(e);
	        status = false;
	    }

	    return status;
	}

	@JavascriptInterface
	public boolean checkURLAsync(String url, String successCallback, String failedCallback) {
	    // Uses the same 10000 default as the synchronous overload.
	    return checkURLAsync(url, 10000, successCallback, failedCallback);
	}

	@JavascriptInterface
	public boolean checkUpdate(String query, String msg, String subMsg) {
		return QuadeNiaSDKFacade.checkUpdate(query, msg, subMsg);
	}

	@JavascriptInterface
	public boolean checkUpdate(String url, String name, String queryPrint, String title) {
		return QuadeNiaSDKFacade.checkUpdate(url, name, queryPrint, title);
	}

	/** タイムアウトの待受を停止する. */
	@JavascriptInterface
	public void clearTimeout() {
		QuadeNiaSDKFacade.jsCleatTimeout();
	}

	/**
	 * アプリケーションを終了する.
	 * @return 終了した場合はTRUE、それ以外はFALSE.
	 */
	@JavascriptInterface
	public boolean finishApplication() {
		Logger.logDebug(TAG, "Call finishApplication()!!");
		boolean retvalue = true;
		try {
			// Finishes only the controller's activity. It returns true even if the activity was
			// already finishing, and false only when an exception is thrown.
			controller.getActivity().finish();
		} catch (Exception e) {
			Logger.printStackTrace(e);
			retvalue = false;
		}
		return retvalue;
	}

	/**
	 * アプリケーションバージョン(数値)を取得する.
	 * @return バージョン.
	 */
	@JavascriptInterface
	public String getApplicationVersionCode() {
		return QuadeNiaSDKFacade.getApplicationVersionCode();
	}

	/**
	 * アプリケーションバージョン(文字列)を取得する.
	 * @return バージョン.
	 */
	@JavascriptInterface
	public String getApplicationVersionName() {
		return QuadeNiaSDKFacade.getApplicationVersionName();
	}

	/**
	 * 契約キャリアを取得する.
	 * @return キャリア名. 取得に失敗した場合はnull.
	 */
	@JavascriptInterface
	public String getCarrier() {
		String retvalue = null;
		try {
			// Null is returned both on an exception and when the controller itself gives null.
			retvalue = controller.getCarrierName();
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		return retvalue;
	}

    /**
     * 現在のデバイス言語を取得する.
     * ex. ja_JP、en_US
     * @return　デフォルト言語
     */
    @JavascriptInterface
    public String getCurrentLanguage() {
        // Locale.toString joins language and country with an underscore, e.g. ja_JP, and can
        // include a variant.
        String retvalue = Locale.getDefault().toString();
        Logger.logDebug(TAG, String.format("getCurrentLanguage(): %s", retvalue));
        return retvalue;
    }

	/**
	 * 端末情報を取得する.
	 * @param key 情報の種類. (型番: 0, キャリア: 1, 電話番号: 2).
	 * @return キーによって対応するデータが返る.
	 */
	@JavascriptInterface
	public String getInfo(int key) {
		Logger.logDebug(TAG, "getInfo::start");
		// An unknown key returns an empty string, while keys 0 to 2 can return null because those
		// getters return null on failure. For example, getInfo(1) returns getCarrier().
		String retval = "";
		switch (key) {
		case 0:
			retval = getModel();
			break;
		case 1:
			retval = getCarrier();
			break;
		case 2:
			retval = getUserPhoneNumber();
			break;
		}
		Logger.logDebug(TAG, "getInfo::end");
		return retval;
	}

    @JavascriptInterface
    public String getInstalledApplicationName(String packageName) {
        Logger.logDebug(TAG, "getInstalledApplicationName::start");

        try {
            final PackageManager pm = controller.getActivity().getPackageManager();
            // A missing package throws NameNotFoundException, which is caught, so an empty string
            // means either not installed or failed. The end log is written only on that path.
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            String name = info.loadLabel(pm).toString();

            if (null != name) {
                return name;
            }
        } catch (Exception e) {
            Logger.logDebug(TAG, e.toString());
        }

        Logger.logDebug(TAG, "getInstalledApplicationName::end");
        return "";
    }

	/**
	 * 捕捉時間を取得する.
	 * @return 捕捉された時間によって対応するデータが返る.
	 */
	@JavascriptInterface
	public long getInterceptDate() {
		// 0 is returned only when the controller throws; otherwise its value passes through.
		long retvalue = 0;
		try {
			retvalue = controller.getRecordedTime();
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		return retvalue;
	}

	/**
	 * SDKのバージョンを取得する.
	 * @return バージョン.
	 */
	@JavascriptInterface
	public String getQuadeNiaSDKVersion() {
		return QuadeNiaSDKFacade.getQuadeNiaSDKVersion();
	}

	/**
	 * 型番を取得する.
	 * @return 型番.
	 */
	@JavascriptInterface
	public String getModel() {
		String retvalue = null;
		try {
			retvalue = controller.getDeviceModel();
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		return retvalue;
	}

	/**
	 * 電話番号を取得する.
	 * @return 自端末の電話番号.
	 */
	@JavascriptInterface
	public String getUserPhoneNumber() {
		String retvalue = null;
		try {
			retvalue = controller.getPhoneNumber();
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		return retvalue;
	}

	/**
	 * モバイル/Wi-Fi両方が接続されているかどうか調べる.
	 * @return 接続されている場合はTRUE、そうでない場合はFALSE.
	 */
	@JavascriptInterface
	public boolean isBothConnected() {
		// False is returned both for a real "not connected" and for an exception.
		boolean retvalue = false;
		try {
			retvalue = QuadeNiaSDKFacade.isBothConnected();
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		return retvalue;
	}

    @JavascriptInterface
    public boolean isInstalledApplication(String packageName) {
        Logger.logDebug(TAG, "isInstalledApplication::start");
        ApplicationInfo info = null;

        try {
            final PackageManager pm = controller.getActivity().getPackageManager();
            // A missing package throws here and yields false; reaching the last line means info
            // was found.
            info = pm.getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            Logger.logDebug(TAG, e.toString());
            Logger.logDebug(TAG, "isInstalledApplication::end");
            return false;
        }

        return null != info;
    }

    /**
     * モバイル回線が接続されているかどうか調べる.
     * @return 接続されていればTRUE.
     */
    @JavascriptInterface
    public boolean isMobileConnected() {
        boolean retvalue = false;

        try {
            retvalue = QuadeNiaSDKFacade.isMobileConnected();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return retvalue;
    }

    /**
     * ネットワークが接続可能かどうか確認する.
     * @return 現在の接続状態. 取得に失敗した場合はHttpTransport.NOT_CONNECTED.
     */
    @JavascriptInterface
    public int isNetworkConnected() {
        // Keeps NOT_CONNECTED if the facade throws.
        int retvalue = HttpTransport.NOT_CONNECTED;
        try {
            retvalue = QuadeNiaSDKFacade.isNetworkConnected();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return retvalue;
    }

    /**
     * 現在のオプトイン・アウト状態を確認する.
     * @return オプトイン状態の場合はTRUE、そうでない場合はFALSE.
     */
    @JavascriptInterface
    public boolean isOptIn() {
        // Both isOptIn and isOptOut return false on an exception, so false from one does not imply
        // the other.
        boolean optin = false;

        try {
            optin = QuadeNiaSDKFacade.isOptIn();

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return optin;
    }

    /**
     * 指定した電話番号のオプトイン・アウト状態を確認する.
     * @param number 確認する電話番号.
     * @return オプトイン状態の場合はTRUE、そうでない場合はFALSE.
     */
    @JavascriptInterface
    public boolean isOptIn(String number) {
        boolean optin = false;

        try {
            optin = QuadeNiaSDKFacade.isOptIn(number);

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return optin;
    }

    /**
     * 現在のオプトイン・アウト状態を確認する.
     * @return オプトアウト状態の場合はTRUE、そうでない場合はFALSE.
     */
    @JavascriptInterface
    public boolean isOptOut() {
        boolean optout = false;

        try {
            optout = QuadeNiaSDKFacade.isOptOut();

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return optout;
    }

    /**
     * 指定した電話番号のオプトイン・アウト状態を確認する.
     * @param number 確認する電話番号.
     * @return オプトアウト状態の場合はTRUE、そうでない場合はFALSE.
     */
    @JavascriptInterface
    public boolean isOptOut(String number) {
        // Like the no-argument form, but for the given number.
        boolean optout = false;

        try {
            optout = QuadeNiaSDKFacade.isOptOut(number);

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return optout;
    }

    /**
     * モバイル回線か、Wi-Fiどちらかが接続されているかどうか調べる.
     * @return 接続されていればTRUE.
     */
    @JavascriptInterface
    public boolean isSomethingConnected() {
        boolean retvalue = false;

        try {
            retvalue = QuadeNiaSDKFacade.isSomethingConnected();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return retvalue;
    }

    /**
     * スピーカ起動設定が有効かどうかを返す.
     * @return TRUE 設定値あり、FALSE その他.
     */
    @JavascriptInterface
    public boolean isSpeaker() {
    	return controller.isSpeaker();
    }

    /**
     * Wi-Fiが接続されているかどうか調べる.
     * @return 接続されていればTRUE.
     */
    @JavascriptInterface
    public boolean isWifiConnected() {
        boolean retvalue = false;

        try {
            retvalue = QuadeNiaSDKFacade.isWifiConnected();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return retvalue;
    }

    /**
     * Wi-Fi機能がオンになっているかどうか調べる.
     * @return オンになっている場合はTRUE.
     */
    @JavascriptInterface
    public boolean isWifiEnabled() {
        boolean retvalue = false;

        try {
            retvalue = QuadeNiaSDKFacade.isWifiEnabled();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return retvalue;
    }

    @JavascriptInterface
    public boolean launchApplication(String scheme) {
        Logger.logDebug(TAG, String.format("startApplication(%s)", scheme));

        // Since the field is typed SmartIVRController, this is false only when it is null.
        if (!(controller instanceof SmartIVRController)) {
            return false;
        }

        Activity activity = controller.getActivity();

        // Likewise false only when the controller returns a null activity.
        if (!(activity instanceof Activity)) {
            return false;
        }

        // スキーム形式判定
        if (0 != scheme.indexOf("app:")) {
            return false;
        }

        // For example, "app:com.example/com.example.Main" gives two parts. "app:pkg/" gives one
        // part, because split drops trailing empties, and "app:a/b/c" gives three; both are
        // rejected.
        String[] s = scheme.substring(4).split("/");

        if (2 != s.length) {
            return false;
        }

        // パッケージの存在を判定
        if (!isInstalledApplication(s[0])) {
            return false;
        }

        return SmartIVRUtils.startActivity(activity, scheme);
    }

    /**
     * 本アプリケーションから他のアプリケーションを呼び出す.
     * @param packageName 呼び出し先のパッケージ名.
     * @param className 呼び出し先のアクティビティ名.
     * @return TRUE:正常に呼び出せた/FALSE:呼び出せなかった.
     */
    @JavascriptInterface
    public boolean launchApplication(String packageName, String className) {
        Logger.logDebug(TAG, String.format("startApplication(%s, %s)", packageName, className));
        // Builds "app:" + packageName + "/" + className, so a class name that contains "/" fails
        // the two-part check.
        return launchApplication(String.format("%s%s/%s", "app:", packageName, className));
    }

    /**
     * 自端末をオプトインする.
     * @return オプトイン成功時はTRUE、それ以外はFALSE.
     */
    @JavascriptInterface
    public boolean optIn() {
        // False on an exception as well as on a failed opt-in.
        boolean success = false;

        try {
            success = QuadeNiaSDKFacade.optIn();

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return success;
    }

    /**
     * 指定した電話番号をオプトインする.
     * @param number オプトインする電話番号.
     * @return オプトイン成功時はTRUE、それ以外はFALSE.
     */
    @JavascriptInterface
    public boolean optIn(String number) {
        boolean success = false;

        try {
            success = QuadeNiaSDKFacade.optIn(number);

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return success;
    }

    /**
     * 自端末をオプトアウトする.
     * @return オプトアウト成功時はTRUE、それ以外はFALSE.
     */
    @JavascriptInterface
    public boolean optOut() {
        boolean success = false;

        try {
            success = QuadeNiaSDKFacade.optOut();

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return success;
    }

    /**
     * 指定した電話番号をオプトアウトする.
     * @param number オプトアウトする電話番号.
     * @return オプトアウト成功時はTRUE、それ以外はFALSE.
     */
    @JavascriptInterface
    public boolean optOut(String number) {
        boolean success = false;

        try {
            success = QuadeNiaSDKFacade.optOut(number);

        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return success;
    }

	/**
	 * サウンドファイルを再生する.
	 * @param filename ファイル名.
	 */
	@JavascriptInterface
	public boolean playAudio(String filename) {
		Logger.logDebug(TAG, String.format("playAudio(%s)::start", filename));
		boolean isPlay = false;
		try {
			// False is returned when playback is not started and also when the controller throws.
			isPlay = controller.playSoundFile(filename);
		} catch (Exception ex) {
			Logger.printStackTrace(ex);
		}
		Logger.logDebug(TAG, String.format("playAudio(%s)::end return=%b", filename, isPlay));
		return isPlay;
	}

    @JavascriptInterface
    public boolean pushPhoneButton() {
    	// The push* methods are aliases of the matching methods without the prefix.
    	return callPhone();
    }

    @JavascriptInterface
    public boolean pushRegisterNCI() {
    	return registerNCI();
    }

    @JavascriptInterface
    public boolean pushUnregisterNCI() {
    	return unregisterNCI();
    }

    @JavascriptInterface
    public void pushUpdateSettings() {
    	updateSettings();
    }

	/**
	 * 指定されたログを記録する.
	 * @param log ログの内容.
	 * @return ログの実行結果.
	 */
	@JavascriptInterface
	public boolean recordLog(String log) {
		boolean retvalue = false;
		try {
			// The log text goes to the controller's recordUrlChange.
			retvalue = controller.recordUrlChange(log);
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		return retvalue;
	}

    /**
     * スマートIVRを有効にする.
     * @return TRUE:正常に呼び出せた/FALSE:呼び出せなかった
     */
    @JavascriptInterface
    public boolean registerNCI() {
    	Logger.logDebug(TAG, "registerNCI::start");
    	// Not wrapped in try, so facade exceptions propagate.
    	boolean retvalue = QuadeNiaSDKFacade.registerNCI();
    	Logger.logDebug(TAG, "registerNCI::end");
    	return retvalue;
    }

	/**
	 * 先読みする http(s) の URL を登録する.
	 * @param data 登録するデータ.
	 */
    @JavascriptInterface
	public boolean setHttpStringArray(String[] data) {
		Logger.logDebug(TAG, "setHttpStringArray::start");
		// The array comes straight from the script and is passed on unchanged.
		boolean retval = controller.addHttpStringArray(data);
		Logger.logDebug(TAG, "setHttpStringArray::end");
		return retval;
	}

    /**
     * スピーカ起動設定を行う.
     * @param isOn 設定・解除.
     */
    @JavascriptInterface
    public boolean setSpeaker(boolean isOn) {
        return controller.setSpeaker(isOn);
    }

    @JavascriptInterface
    public boolean setTimeout(long timeout_sec, int mode) {
        boolean retvalue = false;

        // Any mode other than 0 or 1, for example 5, becomes 0.
        if (mode != 0 && mode != 1) {
            // 規定値以外が設定された場合はデフォルト値を設定
            mode = 0;
        }

        try {
            // Seconds are turned into milliseconds in long arithmetic, e.g. 30 becomes 30000. The
            // controller's messageCallback is passed along with them.
            retvalue = QuadeNiaSDKFacade.jsSetTimeout(timeout_sec * 1000, mode, controller.messageCallback);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return retvalue;
    }

    /**
     * Wi-Fiを無効にする.
     * @return 成功した場合はTRUE、失敗した場合はFALSE.
     */
    @JavascriptInterface
    public boolean setWifiDisabled() {
        boolean retvalue = false;

        try {
            // False covers both a failed switch and an exception.
            retvalue = QuadeNiaSDKFacade.setWifiDisabled();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return retvalue;
    }

    /**
     * Wi-Fiを有効にする.
     * @return 成功した場合はTRUE、失敗した場合はFALSE.
     */
    @JavascriptInterface
    public boolean setWifiEnabled() {
        boolean retvalue = false;

        try {
            retvalue = QuadeNiaSDKFacade.setWifiEnabled();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return retvalue;
    }

    /**
     * スマートIVRを無効にする.
     * @return TRUE:正常に実行された/FALSE:実行されなかった
     */
    @JavascriptInterface
    public boolean unregisterNCI() {
    	Logger.logDebug(TAG, "unregisterNCI::start");
    	// Like registerNCI, this has no exception handling.
    	boolean retvalue = QuadeNiaSDKFacade.unregisterNCI();
    	Logger.logDebug(TAG, "unregisterNCI::end");
    	return retvalue;
    }

	/**
	 * 設定を再取得する.
	 */
	@JavascriptInterface
	public void updateSettings() {
		Logger.logDebug(TAG, "updateSettings::start");
		// Runs synchronously on the calling bridge thread, with no result returned to the script.
		QuadeNiaSDKFacade.updateSettings(true);
		Logger.logDebug(TAG, "updateSettings::end");
	}
}
