package jp.co.quadenia.mobileselectsdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import gcm.registration.GcmRegistrar;

import com.ixnotec.nci.ConfigException;
import com.ixnotec.nci.NciApi;

import jp.co.quadenia.quadenia.Intercept;
import jp.co.quadenia.mobileselectsdk.bridge.InterceptRecord;
import jp.co.quadenia.mobileselectsdk.bridge.MSBridge;
import jp.co.quadenia.mobileselectsdk.database.InterceptDatabase;
import jp.co.quadenia.mobileselectsdk.network.AppConfig;
import jp.co.quadenia.mobileselectsdk.network.Logger;
import jp.co.quadenia.mobileselectsdk.network.UserAgent;
import jp.co.quadenia.mobileselectsdk.smartivr.SmartIVRUtils;

/**
 * QuadeNiaSDK を使用するためのAPI
 */
public final class QuadeNiaSDKFacade extends MSBridge {
	private static final String LOG_TAG = QuadeNiaSDKFacade.class.getSimpleName();

	/** SDKのバージョン */
	public static final String SDK_VERSION;
	static {
		// 上段は開発用テスト環境版, 下段は定常運用版のドットから末尾の番号を更新してください。
		SDK_VERSION = (AppConfig.Environment.STAGING == AppConfig.ENVIRONMENT || AppConfig.Environment.DEVELOPMENT == AppConfig.ENVIRONMENT) ? "6.5.111" : "6.5.112";
	}

	/** 事前組み込みの場合 true */
	public static final boolean IS_PRE_INSTALLED = true;

	/** Push通知用の送信者ID */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * SDK設定値を更新します。
	 * @param isForce 設定値の更新に渡す値
	 */
	public static void updateSettings(boolean isForce) {
		MSBridge.updateSettings(isForce);
	}

	/**
	 * SDKのSmartIVRリソースを更新します。
	 */
	public static void updateSmartIVRResource() {
		MSBridge.updateSmartIVRResource();
	}

	/**
	 * SmartIVRリソースを更新します。
	 * @param context アプリケーションコンテキスト
	 * @param pauseKey 指定キー
	 */
	public static void updateSmartIVRResource(Context context, String pauseKey) {
		MSBridge.updateSmartIVRResource(context, pauseKey);
	}

	/**
	 * QuadeNiaSDKを初期化します。
	 *
	 * @param context アプリケーションコンテキスト
	 */
	public static void initialize(Context context) {
		initialize(context, false);
	}

	/**
	 * QuadeNiaSDKを初期化します。
	 * @param context アプリケーションコンテキスト
	 * @param keepUpToDate updateSettings() に渡す値
	 */
	public static void initialize(Context context, boolean keepUpToDate) {
		Logger.logDebug(LOG_TAG, "QuadeNiaSDK.initialize(): start!!");

		// These two steps run on every call, including repeated ones, before the
		// already-initialized check.
		refreshVersionInfo(context);
		updateUserAgent(context);

		// Only the first call stores a context and prepares app data. A later call with a
		// different context keeps the first one and only refreshes settings.
		if (!(appContext instanceof Context)) {
			// The application context is stored, not the caller's, so a static field never holds
			// an Activity.
			appContext = context.getApplicationContext();
			initializeAppData();
		} else {
			Logger.logDebug(LOG_TAG, "QuadeNiaSDK.initialize(): alredy initialized!!");
		}

		// Runs on every call, so a repeated initialize still triggers a settings update with the
		// given flag.
		updateSettings(keepUpToDate);

		Logger.logDebug(LOG_TAG, "QuadeNiaSDK.initialize(): end!!");
	}

	/**
	 * アプリケーションコンテキストを設定します。既に設定されている場合は何もしません。
	 */
	public static void setApplicationContext(Context context) {
		// The first stored context wins. A null argument leaves the field unset.
		if (appContext instanceof Context) {
			return;
		}
		if (context instanceof Context) {
			appContext = context.getApplicationContext();
		}
	}

	/**
	 * 設定されているアプリケーションコンテキストを返します。
	 * @return アプリケーションコンテキスト
	 */
	public static Context getApplicationContext() {
		return appContext;
	}


	/** アプリケーションコンテキスト */
	private static Context appContext = null;

	/**
	 * NCI SDK を初期化します。
	 * @return -1: コンテキスト未設定または失敗, 0: 権限不足, 1: 今回初期化した, 2: 初期化済み
	 */
	private static int initializeNci() {
		// Return codes: -1 means no context or an exception, 0 means permissions are missing, 1
		// means this call set the initialized flag, and 2 means the flag was already set.
		if (!(appContext instanceof Context)) {
			return -1;
		}
		if (!isGrantedPermissions(appContext)) {
			return 0;
		}
		try {
			NciApi.initialize(appContext);
			refreshDownloadedConfig();
			// The flag is set only here. Code 1 is returned once, on the first success while the
			// flag is false, and callers use that to run one-time steps.
			if (!isInitializedNci()) {
				setInitializedNci(true);
				return 1;
			} else {
				return 2;
			}
		} catch (ConfigException e) {
			// Both catch branches log the same way and fall through to -1.
			Logger.logError(LOG_TAG, "Unable to initialize NCI SDK: " + e.toString());
		} catch (Exception e) {
			Logger.logError(LOG_TAG, "Unable to initialize NCI SDK: " + e.toString());
		}
		return -1;
	}

	/**
	 * アプリケーションコンテキストをクリアします。
	 */
	public static void clearApplicationContext() {
		appContext = null;
	}

	/**
	 * QuadeNiaSDK内のNCISDKの初期化関数を呼び出します。
	 * @param context 初期化の間だけ使用するコンテキスト
	 * @return SDKのNCI機能が初期化されている場合 true , 初期化に失敗した場合 false を返す
	 */
	public static boolean nciInitialized(Context context) {
		// The stored context is swapped for the caller's only during this call and restored below.
		// Other static calls made meanwhile see the swapped context.
		Context replaceContext = appContext;
		if (null == appContext || appContext != context) {
			appContext = context;
		}
		boolean is_initialize = false;
		int init = initializeNci();
		// Codes 1 and 2 both count as initialized. Only a fresh initialization (1) removes the
		// registration, so it leaves NCI unregistered.
		if (0 < init) {
			if (1 == init) {
				unregisterNCI();
			}
			is_initialize = true;
		}

		// Restores the previous value, including null, so this method never changes the stored
		// context permanently.
		if (appContext != replaceContext) {
			appContext = replaceContext;
		}
		return is_initialize;
	}

	/**
	 * NCIを登録します。
	 * @return 登録された場合は true, 登録されなかった場合 false を返す
	 */
	public static boolean registerNCI() {
		Logger.logDebug(LOG_TAG, "QuadeNiaSDK.registerNCI(): start!!");
		// A stopped service returns false before any initialization is attempted.
		if (isServiceOut()) {
			return false;
		}
		// Lazy initialization. The result is ignored, and a failure shows up as an exception from
		// the call below.
		if (!isInitializedNci()) {
			initializeNci();
		}
		try {
			// Uses the stored context. If none was ever set, the exception is caught and false is
			// returned.
			NciApi.register("QuadeNia", Intercept.getLaunchString(appContext));
			// The registration state is recorded only after the call returns without an exception.
			updateRegistration(true);
			Logger.logDebug(LOG_TAG, "QuadeNiaSDK.registerNCI(): end!! return true");
			return true;
		} catch (IllegalArgumentException e) {
			Logger.printStackTrace(e);
		} catch (IllegalStateException e) {
			Logger.printStackTrace(e);
		} catch (Exception e) {
			Logger.logError(LOG_TAG, "Unable to register NCI: " + e.toString());
		}
		Logger.logDebug(LOG_TAG, "QuadeNiaSDK.registerNCI(): end!! return false");
		return false;
	}

	/**
	 * NCIの登録を解除します。
	 * @return 解除された場合は true, 解除されなかった場合 false を返す
	 */
	public static boolean unregisterNCI() {
		// The Throwable is logged so the output shows who asked for the unregistration.
		Logger.logDebug(LOG_TAG, "QuadeNiaSDK.unregisterNCI(): start!!", new Throwable());
		if (!isInitializedNci()) {
			initializeNci();
		}
		try {
			// Uses the same name and launch string as registerNCI so the two calls pair up.
			NciApi.unregister("QuadeNia", Intercept.getLaunchString(appContext));
			updateRegistration(false);
			Logger.logDebug(LOG_TAG, "QuadeNiaSDK.unregisterNCI(): end!! return true");
			return true;
		} catch (IllegalStateException e) {
			Logger.printStackTrace(e);
		} catch (Exception e) {
			Logger.logError(LOG_TAG, "Unable to unregister NCI: " + e.toString());
		}
		Logger.logDebug(LOG_TAG, "QuadeNiaSDK.unregisterNCI(): end!! return false");
		return false;
	}

	/**
	 * URLをチェックします。
	 * @param baseUrl URL
	 * @param type 種別
	 * @return 結果のURL
	 */
	public static String checkURL(String baseUrl, final int type) {
		return MSBridge.checkURL(baseUrl, type);
	}

	/**
	 * アプリのバージョンをチェックします。
	 * @param isForce チェックに渡す値
	 * @return チェック結果
	 */
	public static boolean checkAppVersion(boolean isForce) {
		return MSBridge.checkAppVersion(isForce);
	}

	/**
	 * アップデートチェックを行います。
	 * @param version アプリのバージョン
	 * @param title タイトル
	 * @param message メッセージ
	 * @return チェック結果
	 */
	public static boolean checkUpdate(String version, String title, String message) {
		Logger.logDebug(LOG_TAG, String.format("appVer: %s, title: %s, message: %s", version, title, message));
		return MSBridge.checkUpdate(version, title, message);
	}

	/**
	 * アップデートチェックを行います。
	 * @param version アプリのバージョン
	 * @param title タイトル
	 * @param message メッセージ
	 * @param updateUrl アップデートURL
	 * @return チェック結果
	 */
	public static boolean checkUpdate(String version, String title, String message, String updateUrl) {
		return MSBridge.checkUpdate(version, title, message, updateUrl);
	}

	/**
	 * 着信拒否電話番号のチェックを行います。
	 * @param phoneNumber 電話番号
	 * @return 着信拒否の場合 true , 着信拒否対象でない場合 false を返す
	 */
	public static boolean checkStopIntercept(String phoneNumber) {
		return MSBridge.checkStopIntercept(phoneNumber);
	}

	/**
	 * 発信者の選択状態を返す
	 * @return 選択状態 (MSSDKOptReceiver の OPT_* の値)
	 */
	public static int checkOpt() {
		// Null selects the default target rather than a specific key.
		return checkOpt(null);
	}

	/**
	 * 指定番号の発信者の選択状態を返す
	 * @param pauseKey 指定番号
	 * @return 選択状態 (MSSDKOptReceiver の OPT_* の値)
	 */
	public static int checkOpt(String pauseKey) {
		return MSBridge.checkOpt(pauseKey);
	}

	/**
	 * 発信者の選択肢の状態を　OPT-IN にする
	 * @return 設定された場合 true , 設定されなかった場合 false を返す
	 */
	public static boolean optIn() {
		return optIn(null);
	}

	/**
	 * 指定番号の選択肢の状態を　OPT-IN にする
	 * @param pauseKey 指定番号
	 * @return 設定された場合 true , 設定されなかった場合 false を返す
	 */
	public static boolean optIn(String pauseKey) {
		return requestOptIn(MSSDKOptReceiver.OPT_IN_SELF, pauseKey);
	}

	/**
	 * 発信者の選択肢の状態を　OPT-OUT にする
	 * @return 設定された場合 true , 設定されなかった場合 false を返す
	 */
	public static boolean optOut() {
		return optOut(null);
	}

	/**
	 * 指定番号の選択肢の状態を　OPT-OUT にする
	 * @param pauseKey 指定番号
	 * @return 設定された場合 true , 設定されなかった場合 false を返す
	 */
	public static boolean optOut(String pauseKey) {
		return requestOptOut(MSSDKOptReceiver.OPT_OUT_SELF, pauseKey);
	}

	/**
	 * 発信者の選択肢の状態が OPT-IN かを返す
	 * @return OPT-IN の場合 true
	 */
	public static boolean isOptIn() {
		return isOptIn(null);
	}

	/**
	 * 指定番号の選択肢の状態が OPT-IN かを返す
	 * @param pauseKey 指定番号
	 * @return OPT-IN の場合 true
	 */
	public static boolean isOptIn(String pauseKey) {
		return MSBridge.isOptIn(pauseKey);
	}

	/**
	 * 発信者の選択肢の状態が OPT-OUT かを返す
	 * @return OPT-OUT の場合 true
	 */
	public static boolean isOptOut() {
		return isOptOut(null);
	}

	/**
	 * 指定番号の選択肢の状態が OPT-OUT かを返す
	 * @param pauseKey 指定番号
	 * @return OPT-OUT の場合 true
	 */
	public static boolean isOptOut(String pauseKey) {
		return MSBridge.isOptOut(pauseKey);
	}

	/**
	 * 着信拒否するための電話番号を登録します。
	 * @param phoneNumber 電話番号
	 * @return 登録された場合 true , それ以外の場合 false を返す
	 */
	public static boolean registerStopIntercept(String phoneNumber) {
		// Numbers with no setting return false without changing any state.
		if (!hasSetting(phoneNumber)) {
			return false;
		}
		return addStopIntercept(phoneNumber);
	}

	/**
	 * 着信拒否するための電話番号を解除します。
	 * @param phoneNumber 電話番号
	 * @return 解除された場合 true , それ以外の場合 false を返す
	 */
	public static boolean unregisterStopIntercept(String phoneNumber) {
		// Numbers with no setting return false without changing any state.
		if (!hasSetting(phoneNumber)) {
			return false;
		}
		return removeStopIntercept(phoneNumber);
	}

	/**
	 * 設定に含まれる電話番号かを返します。
	 * @param phoneNumber 電話番号
	 * @return 設定のインターセプトにある番号の場合 true
	 */
	private static boolean hasSetting(String phoneNumber) {
		if (!(phoneNumber instanceof String) || phoneNumber.length() <= 0) {
			return false;
		}
		// The settings loader fills the intercept table, so it is created first when missing.
		getSettingsInstance();
		return InterceptDatabase.getInstance().isExistsDnis(phoneNumber);
	}

	/**
	 * NCIの署名付き設定をダウンロードします。
	 */
	public static void downloadNCISignedConfig(){
		MSBridge.downloadNCISignedConfig();
	}

	/**
	 * 対象の電話番号かをチェックします。
	 * @param phoneNumber 電話番号
	 * @return 対象の番号の場合は true, それ以外の場合はfalseを返す
	 */
	public static boolean isTargetNumber(String phoneNumber) {
		return MSBridge.isTargetNumber(phoneNumber);
	}

	/**
	 * インターセプトすべき番号かを判別します。
	 * @param context アプリケーションコンテキスト
	 * @param phoneNumber 電話番号
	 * @return インターセプトする場合は true, それ以外の場合はfalseを返す
	 */
	public static boolean shouldIntercept(Context context, String phoneNumber) {
		return MSBridge.shouldIntercept(context, phoneNumber);
	}

	/**
	 * 電話をかけます。
	 * @param phoneNumber 電話番号
	 * @return 電話をかけた場合 true , かけなかった場合 false を返す
	 */
	public static boolean callPhone(String phoneNumber) {
		// False means the call is placed with history; callPhoneWithoutHistory passes true.
		return MSBridge.callPhone(phoneNumber, false);
	}

	/**
	 * 電話をかけます。 callPhone() と同じ処理です。
	 * @param phoneNumber 電話番号
	 * @return 電話をかけた場合 true , かけなかった場合 false を返す
	 */
	@Deprecated
	public static boolean callPhoneWithHistory(String phoneNumber) {
		return callPhone(phoneNumber);
	}

	/**
	 * 履歴を残さずに電話をかけます。
	 * @param phoneNumber 電話番号
	 * @return 電話をかけた場合 true , かけなかった場合 false を返す
	 */
	public static boolean callPhoneWithoutHistory(String phoneNumber) {
		return MSBridge.callPhone(phoneNumber, true);
	}

	/**
	 * 電話をかけます。
	 * @param context アプリケーションコンテキスト
	 * @param phoneNumber 電話番号
	 * @return 電話をかけた場合 true , かけなかった場合 false を返す
	 */
	public static boolean dialPhone(Context context, String phoneNumber) {
		return MSBridge.dialPhone(context, phoneNumber);
	}

	/**
	 * 指定されたミリ秒数後に処理を実行するタイムアウトを設定します。
	 * @param milliseconds 処理までの待機時間
	 * @param cancelMessage タイムアウト時のメッセージ
	 * @param callback タイムアウト時に呼び出されるコールバック
	 * @return 処理が設定された場合 true , 設定されなかった場合 false を返す
	 */
	public static boolean jsSetTimeout(long milliseconds, final int cancelMessage, Handler.Callback callback) {
		return MSBridge.jsSetTimeout(milliseconds, cancelMessage, callback);
	}

	/**
	 * jsSetTimeout() で設定したタイムアウトを解除します。
	 */
	public static void jsCleatTimeout() {
		MSBridge.clearJsTimeout();
	}

	/**
	 * サービス停止中かを返します。
	 * @return サービス停止中の場合 true
	 */
	public static boolean isServiceOut() {
		return MSBridge.isServiceOut();
	}

	/**
	 * QuadeNiaSDK を利用するアプリのバージョンを取得します。
	 * @return アプリのバージョン名
	 */
	public static String getApplicationVersionName() {
		return MSBridge.getApplicationVersionName();
	}

	/**
	 * QuadeNiaSDK を利用するアプリのバージョンコードを取得します。
	 * @return バージョンコード
	 */
	public static String getApplicationVersionCode() {
		return MSBridge.getApplicationVersionCode();
	}

	/**
	 * QuadeNiaSDK を導入したアプリのIDを取得します。
	 * @return アプリケーションID
	 */
	public static String getApplicationId() {
		return MSBridge.getApplicationId();
	}

	/**
	 * アイコンの表示設定を取得します。
	 * @return アイコンの表示設定
	 */
	public static int getIconShouldAppear() {
		return MSBridge.getIconShouldAppear();
	}

	/**
	 * アイコンの表示設定を設定します。
	 * @param shouldAppear アイコンの表示設定
	 */
	public static void setIconShouldAppear(int shouldAppear) {
		MSBridge.setIconShouldAppear(shouldAppear);
	}

	/**
	 * SDK設定が初期化済みかを返します。
	 * @return 初期化済みの場合 true
	 */
	public static boolean isInitializedConfig() {
		return MSBridge.isInitializedConfig();
	}

	/**
	 * 利用しているネットワークの状態を確認します。
	 * @return 接続されている場合はtrue、されていない場合はfalseを返す
	 */
	public static boolean isSomethingConnected() {
		return MSBridge.isSomethingConnected();
	}

	/**
	 * Wi-Fiが接続されているかの状態を確認します。
	 * @return 接続されている場合はtrue、されていない場合はfalseを返す
	 */
	public static boolean isWifiConnected() {
		return MSBridge.isWifiConnected();
	}

	/**
	 * モバイル回線が接続されているかの状態を確認します。
	 * @return 接続されている場合はtrue、されていない場合はfalseを返す
	 */
	public static boolean isMobileConnected() {
		return MSBridge.isMobileConnected();
	}

	/**
	 * Wi-FiとMobile両方を接続されているかの状態を確認します。
	 * @return 接続されている場合はtrue、されていない場合はfalseを返す
	 */
	public static boolean isBothConnected() {
		return MSBridge.isBothConnected();
	}

	/**
	 * Wi-Fi状態をOFFにします.
	 * @return 実行された場合はtrue、されていない場合はfalseを返す
	 */
	public static boolean setWifiDisabled(){
		return MSBridge.setWifiDisabled();
	}

	/**
	 * Wi-Fi状態をONにします.
	 * @return 実行された場合はtrue、されていない場合はfalseを返す
	 */
	public static boolean setWifiEnabled(){
		return MSBridge.setWifiEnabled();
	}

	/**
	 * Wi-Fiの状態を取得します.
	 * @return 有効の場合はtrue、無効の場合はfalseを返す
	 */
	public static boolean isWifiEnabled(){
		return MSBridge.isWifiEnabled();
	}

	/**
	 * ネットワークの状態を取得します.
	 * @return ネットワークの接続状態
	 */
	public static int isNetworkConnected() {
		return MSBridge.isNetworkConnected();
	}

	/**
	 * Permissionの許可状態を確認します。
	 * @param context アプリケーションコンテキスト
	 * @param permission 確認するPermission
	 * @return 許可状態
	 */
	public static int checkSelfPermission(Context context, String permission) {
		return MSBridge.checkSelfPermission(context, permission);
	}

	/**
	 * MSSDKにより電話関連のPermissionを確認します<br>
	 * @param context アプリケーションコンテキスト
	 * @return Permissionの確認結果の配列を返却します
	 */
	public static String[] checkSelfPermissions(Context context) {
		return MSBridge.checkSelfPermissions(context);
	}

	/**
	 * Permissionが拒否されているかを判定します
	 * @param context アプリケーションコンテキスト
	 * @param permission 判定するPermission
	 * @return 拒否されている場合 true
	 */
	public static boolean isDeniedPermission(Context context, String permission) {
		return MSBridge.isDeniedPermission(context, permission);
	}

	/**
	 * Permissionが許可されているかを判定します
	 * @param context アプリケーションコンテキスト
	 * @param permission 判定するPermission
	 * @return 許可されている場合 true
	 */
	public static boolean isGrantedPermission(Context context, String permission) {
		return MSBridge.isGrantedPermission(context, permission);
	}

	/**
	 * MSSDK処理にて定義されたPermissionが許可されている状態かを確認します。
	 * @param context アプリケーションコンテキスト
	 * @return 許可されている場合 true
	 */
	public static boolean isGrantedPermissions(Context context) {
		Logger.logDebug(LOG_TAG, LOG_TAG + ".isGrantedPermissions() is called!!");
		return MSBridge.isGrantedPermissions(context);
	}

	/**
	 * AppOpsで管理されている権限が拒否されているかを判定します。
	 * @param context アプリケーションコンテキスト
	 * @param permission Permissionを指定
	 * @return 拒否されている場合 true
	 */
	public static boolean isDeniedAppOpPermission(Context context, String permission) {
		return MSBridge.isDeniedAppOpPermission(context, permission);
	}

	/**
	 * サービス設定の状態を取得します
	 * @param phoneNumber 設定を確認したい電話番号
	 * @return 設定レコード
	 */
	public static InterceptRecord getSettingRecord(String phoneNumber) {
		return MSBridge.getSettingRecord(phoneNumber);
	}

	/**
	 * アプリケーションを終了します。
	 * @param context 終了するActivity
	 * @return 終了した場合 true , それ以外の場合 false を返す
	 */
	public static boolean finishApplication(Activity context) {
		return MSBridge.finishApplication(context);
	}

	/**
	 * 初回起動ログを送信します。
	 * @param isVoipApp 送信処理に渡す値
	 */
	public static void execFirstBootLog(boolean isVoipApp) {
		MSBridge.execFirstBootLog(isVoipApp);
	}

	/**
	 * 初期化日時のログを送信します。
	 */
	public static void execInitializedDateLog() {
		MSBridge.execInitializedDateLog();
	}

	/**
	 * カスタムスキームのURIからインターセプト状態を設定します。
	 * @param uri カスタムスキームのURI
	 * @return 設定された場合 true
	 */
	public static boolean setInterceptStatusFromCustomScheme(Uri uri) {
		return MSBridge.setInterceptStatusFromCustomScheme(uri);
	}

	/**
	 * setInterceptStatusFromCustomScheme() と同じ処理を行います。
	 * @param uri カスタムスキームのURI
	 * @return 設定された場合 true
	 */
	public static boolean smsIntercept(Uri uri) {
		return setInterceptStatusFromCustomScheme(uri);
	}

	/**
	 * 通知を行います。
	 * @param ctx アプリケーションコンテキスト
	 * @param title 通知タイトル
	 * @param message 通知メッセージ
	 * @param intent 通知により呼び出されるインテント
	 * @return 通知された場合 true , それ以外の場合 false を返す
	 */
	public static boolean setNotification(Context ctx, String title, String message, Intent intent) {
		return MSBridge.setNotification(ctx, title, message, intent);
	}

	/**
	 * IDを指定して通知を行います。
	 * @param context アプリケーションコンテキスト
	 * @param notificationId 通知のID
	 * @param title 通知タイトル
	 * @param message 通知メッセージ
	 * @param intent 通知により呼び出されるインテント
	 * @return 通知された場合 true , それ以外の場合 false を返す
	 */
	public static boolean setNotification(Context context, int notificationId, String title, String message, Intent intent) {
		return MSBridge.setNotification(context, notificationId, title, message, intent);
	}

	/**
	 * IDを指定して通知を行います。
	 * @param context アプリケーションコンテキスト
	 * @param notificationId 通知のID
	 * @param title 通知タイトル
	 * @param message 通知メッセージ
	 * @param intent 通知により呼び出されるインテント
	 * @param content_intent 通知により呼び出されるインテント
	 * @return 通知された場合 true , それ以外の場合 false を返す
	 */
	public static boolean setNotification(Context context, int notificationId, String title, String message, Intent intent, PendingIntent content_intent) {
		return MSBridge.setNotification(context, notificationId, title, message, intent, content_intent);
	}

	/**
	 * 通知の削除
	 * @param context アプリケーションコンテキスト
	 */
	public static void removeNotification(Context context) {
		MSBridge.removeNotification(context);
	}

	/**
	 * 指定したIDで追加された通知が存在するなら削除
	 * @param context アプリケーションコンテキスト
	 * @param id 通知のID
	 */
	public static void removeNotification(Context context, int id) {
		MSBridge.removeNotification(context, id);
	}

	/**
	 * アプリの通知を全削除
	 * @return 通知を全削除した場合 true
	 */
	public static boolean removeNotificationAll() {
		// Uses the stored context, which is null before initialization or after
		// clearApplicationContext.
		return MSBridge.cancelAllNotifications(getApplicationContext());
	}

	/**
	 * getAppPermission() と同じ処理です。
	 * @param packageName 対象キー
	 * @return getAppPermission() の結果
	 */
	@Deprecated
	public static boolean getAppLicense(String packageName) {
		return getAppPermission(packageName);
	}

	/**
	 * setAppPermission() と同じ処理です。
	 * @param packageName 対象キー
	 * @param isApplicable 設定値
	 */
	@Deprecated
	public static void setAppLicense(String packageName, boolean isApplicable) {
		setAppPermission(packageName, isApplicable);
	}

	/**
	 * 端末の利用権限の設定を取得します
	 * @param permission チェック対象のキー
	 * @return 利用可能な場合 true
	 */
	public static boolean getAppPermission(String permission) {
		return MSBridge.getAppPermission(permission);
	}

	/**
	 * 端末の利用権限を設定します
	 * @param permission 端末の利用権限の設定対象キー
	 * @param isAllow True で許可
	 */
	public static void setAppPermission(String permission, boolean isAllow) {
		MSBridge.setAppPermission(permission, isAllow);
	}

	/**
	 * ユーザーエージェントを取得します
	 * @return ユーザーエージェント
	 */
	public static String getUserAgent() {
		return UserAgent.getUserAgent();
	}

	/**
	 * QuadeNia SDK のバージョンを取得します
	 * @return QuadeNia SDK のバージョン
	 */
	public static String getQuadeNiaSDKVersion() {
		return MSBridge.getQuadeNiaSDKVersion();
	}

	/**
	 * NCIが登録済みかを返します。
	 * @return 登録済みの場合 true
	 */
	public static boolean getRegisteredNCI() {
		return MSBridge.getRegisteredNCI();
	}

	/**
	 * Handler.Callback を設定してから初期化します。
	 * @param context アプリケーションコンテキスト
	 * @param callback 設定する`Handler.Callback`
	 */
	public static void initialize(Context context, Handler.Callback callback) {
		// The callback is set before initializing so the settings update started by initialize can
		// report to it.
		setSettingsCallback(callback);
		initialize(context);
	}

	/**
	 * アプリケーションに通知しない設定を行います。
	 * @param context アプリケーションコンテキスト
	 * @param isNotify 設定値
	 * @return 設定された場合 true
	 */
	public static boolean setNotNotifyApplication(Context context, boolean isNotify) {
		return MSBridge.setNotNotifyApplication(context, isNotify);
	}

	/**
	 * アプリケーションに通知しない設定を取得します。
	 * @param context アプリケーションコンテキスト
	 * @return 設定値
	 */
	public static boolean getNotNotifyApplication(Context context) {
		return MSBridge.getNotNotifyApplication(context);
	}


	/**
	 * アプリケーションに通知しない設定を削除します。
	 * @param context アプリケーションコンテキスト
	 * @return 削除された場合 true
	 */
	public static boolean clearNotNotifyApplication(Context context) {
		return MSBridge.clearNotNotifyApplication(context);
	}

	// 初回初期化時のアプリデータ準備、NCI初期化、ログ送信
	private static void initializeAppData() {
		// Called only after the context has been set, but guarded so a null context does nothing.
		if (!(appContext instanceof Context)) {
			return;
		}

		// Default content is copied before the settings instance is created. NCI initialization
		// follows, and logs are sent last, once everything else is prepared.
		SmartIVRUtils.dataCopyDefaultContent(appContext);


		createSettingsInstance();

		// A fresh NCI initialization removes the registration at once, so apps start unregistered
		// until registerNCI is called.
		if (1 == initializeNci()) {
			unregisterNCI();
		}

		sendAllLogs();
	}

	/**
	 * アプリケーションを利用可能な状態にします。
	 * @param context このAPIを実行するActivity
	 */
	public static void appEnabled(Context context) {
		try {
			String packageName = context.getPackageName();
			// Assumes the activity is named SplashActivity directly under the app package. If it
			// is absent, the exception is logged and the method continues.
			ComponentName name = new ComponentName(packageName, packageName + ".SplashActivity");
			context.getPackageManager().setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		} catch (Exception e) {
			Logger.printStackTrace(e);
		}

		// The forced settings update and push registration happen only after the SDK has a stored
		// context. Enabling the component happens regardless.
		if (appContext instanceof Context) {
			updateSettings(true);
			gcmregister(getApplicationContext());
		}

	}

	/**
	 * アプリケーションを利用不可能な状態にします（SplashActivityを無効化します）。
	 * @param context このAPIを実行するActivity
	 */
	public static void appDisabled(Context context) {
		try {
			String packageName = context.getPackageName();
			ComponentName name = new ComponentName(packageName, packageName + ".SplashActivity");
			// Failures are logged only. The caller cannot tell whether the component was disabled.
			context.getPackageManager().setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		} catch(Exception e) {
			Logger.printStackTrace(e);
		}
	}

	/**
	 * アプリケーションが利用可能な状態かを判定します
	 * @param context アプリケーションコンテキスト
	 * @return SplashActivityが有効な場合true・それ以外はfalse
	 */
	public static boolean isAppEnabled(Context context){
		try {
			// Works from the application context, so any Context works. Any failure, including a
			// missing component, returns false.
			Context packageContext = context.getApplicationContext();
			String packageName = packageContext.getPackageName();
			ComponentName name = new ComponentName(packageName, packageName + ".SplashActivity");
			int status = packageContext.getPackageManager().getComponentEnabledSetting(name);
			// The default state, where the setting was never changed, is not ENABLED, so it
			// returns false.
			return status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		} catch(Exception e) {
			Logger.printStackTrace(e);
		}
		return false;
	}

	/**
	 * Push通知用IDの登録を行います(旧メソッド)<br>
	 * 非推奨のメソッドです。gcmregister() を使用してください。
	 */
	@Deprecated
	public static void gcmregist(Context ctx) {
		gcmregister(ctx);
	}

	/**
	 * Push通知用IDの登録をし、登録がされたかを確認します(旧メソッド)<br>
	 * 非推奨のメソッドです。gcmregister() を使用してください。
	 * @param ctx アクティビティ
	 * @return 登録された場合 true , それ以外の場合 false を返す
	 */
	@Deprecated
	public static boolean gcmregist(Activity ctx) {
		return gcmregister(ctx);
	}

	/**
	 * Push通知用IDの登録を行います
	 * @param ctx アプリケーションコンテキスト
	 */
	public static void gcmregister(Context ctx) {
		GcmRegistrar.initialize(ctx, SENDER_ID);
	}

	/**
	 * Push通知用IDの登録をし，登録がされたかを確認します
	 * @param ctx アクティビティ
	 * @return 登録された場合 true , それ以外の場合 false を返す
	 */
	public static boolean gcmregister(Activity ctx) {
		// Availability is read immediately after initialize, so the result reflects the state at
		// that moment.
		GcmRegistrar.initialize(ctx, SENDER_ID);
		return GcmRegistrar.isAvailable();
	}
}
