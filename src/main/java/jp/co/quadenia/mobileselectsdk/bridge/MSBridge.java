/*
 * Connects the SDK facade to its internals with static methods only. It decides whether to
 * intercept a call from permissions, the target settings and a stored stop list, and it posts
 * notifications and checks for app-version updates. It also schedules settings downloads and log
 * uploads. Most methods read or write SdkPreferences or delegate to a SettingsLoader that is
 * created lazily and held in a shared static field. Many methods fetch the application context
 * from QuadeNiaSDKFacade and return false or 0 when it is null. A callback stored by
 * setSettingsCallback is fired and cleared by notifySettingsDownloaded, which updateSettings calls
 * when no download is due yet.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import com.ixnotec.nci.ConfigException;
import com.ixnotec.nci.NciApi;
import gcm.registration.RegistIdUpdater;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Objects;
import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.DateUtils;
import jp.co.quadenia.mobileselectsdk.network.DeviceInfo;
import jp.co.quadenia.mobileselectsdk.network.FileUtils;
import jp.co.quadenia.mobileselectsdk.network.HashUtils;
import jp.co.quadenia.mobileselectsdk.network.HttpTransport;
import jp.co.quadenia.mobileselectsdk.network.Logger;
import jp.co.quadenia.mobileselectsdk.network.NotificationHelper;
import jp.co.quadenia.mobileselectsdk.network.UserAgent;

public class MSBridge {
	private static final String TAG = MSBridge.class.getSimpleName();

	public MSBridge() {
	}

	/**
	 * Built by prefixing "intercept_", so the action values are "intercept_stop",
	 * "intercept_stop_all", "intercept_restart" and "intercept_restart_all".
	 * setInterceptStatusFromCustomScheme compares the first path segment of a link against these.
	 */
	protected final static String STOP_ACTION = String.format("%sstop", "intercept_");
	protected final static String STOP_ALL_ACTION = String.format("%sstop_all", "intercept_");
	protected final static String RESTART_ACTION = String.format("%srestart", "intercept_");
	protected final static String RESTART_ALL_ACTION = String.format("%srestart_all", "intercept_");

	/**
	 * Shared loader, filled lazily by getSettingsInstance through createSettingsInstance.
	 * Replacing it there discards any state the old instance held.
	 */
	protected static SettingsLoader settingsInstance;

	/**
	 * The callback gets a null message and is cleared even when it was never set. It fires once
	 * per setSettingsCallback, so a caller waiting again must register again.
	 */
	protected static void notifySettingsDownloaded() {
		if (!Objects.isNull(settingsCallback)) {
			Logger.d(TAG, "callbackAfterSettingsDownload()");
			settingsCallback.handleMessage(null);
		}
		clearSettingsCallback();
	}

	/**
	 * Any failure, including a missing service, is logged and turned into false rather than
	 * thrown.
	 */
	protected static boolean cancelAllNotifications(final Context context) {
		try {
			((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			return true;
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		return false;
	}

	protected static void setSettingsCallback(final Handler.Callback c) {
		settingsCallback = c;
	}

	protected static void clearSettingsCallback() {
		settingsCallback = null;
	}

	/**
	 * A null context falls back to the facade's application context. If no package info can be
	 * read, the cached fields keep their current values, which may still be the sentinel.
	 */
	protected static void refreshVersionInfo(final Context context) {
		final PackageInfo packageInfo = getPackageInfo(Objects.isNull(context) ? QuadeNiaSDKFacade.getApplicationContext() : context);
		if (!Objects.isNull(packageInfo)) {
			versionName = packageInfo.versionName;
			versionCode = String.valueOf(packageInfo.versionCode);
		}
	}

	/**
	 * Returns false without checking when the facade has no application context. It returns true
	 * when the check ran without throwing, not when an update was found.
	 */
	protected static boolean checkAppVersion(boolean force) {
		boolean result = false;
		if (!Objects.isNull(QuadeNiaSDKFacade.getApplicationContext())) {
			try {
				AppVersionChecker.checkAppVersion(force);
				result = true;
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}
		return result;
	}

	/**
	 * A non-positive timeout becomes 10000 ms, so 0 stores a deadline of now plus 10 seconds. The
	 * deadline is persisted, and a JsTimeoutTask is posted on a Handler bound to the calling
	 * thread's Looper. On a thread without a Looper the Handler constructor throws, and the method
	 * returns false.
	 */
	protected static boolean jsSetTimeout(long timeoutMillis, int requestId, Handler.Callback callback) {
		timeoutMillis = timeoutMillis > 0 ? timeoutMillis : 10000L;
		try {
			final long jsTimeoutUnixTime = System.currentTimeMillis() + timeoutMillis;
			SdkPreferences.setJSTimeout(jsTimeoutUnixTime);
			final Handler handler = new Handler(callback);
			final JsTimeoutTask task = new JsTimeoutTask(jsTimeoutUnixTime, handler, requestId);
			handler.postDelayed(task, timeoutMillis);
			return true;
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		return false;
	}

	protected static void clearJsTimeout() {
		SdkPreferences.clearJSTimeout();
	}

	protected static int getIconShouldAppear() {
		return SdkPreferences.getIconShouldAppear();
	}

	protected static void setIconShouldAppear(final int iconShouldAppear) {
		SdkPreferences.setIconShouldAppear(iconShouldAppear);
	}

	protected static boolean setNotification(final Context context, final int notIcon, final String notTitle, final String notText, final Intent notIntent) {
		return setNotification(context, notIcon, notTitle, notText, notIntent, null);
	}

	/**
	 * Returns false before building anything when shouldNotify refuses. The channel id is fixed at
	 * "mssdk_notification". Its display name comes from the string resource
	 * "mssdk_notification_channel_name" only when that resource exists and is non-empty; otherwise
	 * null is passed.
	 */
	protected static boolean setNotification(
			final Context context,
			final int notIcon,
			final String notTitle,
			final String notText,
			final Intent notIntent,
			final PendingIntent notPendingIntent
	) {
		if (!shouldNotify(context)) {
			return false;
		}
		int notificationName = FileUtils.getStringsResourceId(context, "mssdk_notification_channel_name");
		String channelName = null;
		if (notificationName > 0) {
			channelName = context.getString(notificationName);
			channelName = !TextUtils.isEmpty(channelName) ? channelName : null;
		}
		return NotificationHelper.setNotification(
				context,
				notIcon,
				notTitle,
				notText,
				notIntent,
				notPendingIntent,
				new NotificationHelper.ChannelConfig("mssdk_notification", channelName)
		);
	}

	/**
	 * The not-notify flag only suppresses notifications while permissions are missing. With
	 * permissions granted the result is true whatever the flag. With permissions missing and the
	 * flag set it is false.
	 */
	protected static boolean shouldNotify(Context context) {
		final boolean hasPermissions = Permissions.hasGrantedPermissions(context);
		final boolean notNotifyApplication = getNotNotifyApplication(context);
		return hasPermissions || !notNotifyApplication;
	}

	/**
	 * Looks up the "ms_ic_notification" drawable id and cancels the notification posted under that
	 * same number as its id.
	 */
	protected static void removeNotification(Context context) {
		final int mssdk_ic_notification = FileUtils.getDrawableResourceId(context, "ms_ic_notification");
		removeNotification(context, mssdk_ic_notification);
	}

	protected static void removeNotification(Context context, int resource) {
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(resource);
	}

	protected static boolean setNotification(Context context, String notTitle, String notText, Intent notIntent) {
		final int mssdk_ic_notification = FileUtils.getDrawableResourceId(context, "ms_ic_notification");
		return setNotification(context, mssdk_ic_notification, notTitle, notText, notIntent);
	}

	protected static boolean setNotNotifyApplication(Context context, boolean flag) {
		return SdkPreferences.setNotNotifyApplication(context, flag);
	}

	protected static boolean clearNotNotifyApplication(Context context) {
		return SdkPreferences.clearNotNotifyApplication(context);
	}

	protected static boolean getNotNotifyApplication(Context context) {
		return SdkPreferences.isNotifyApplicationDisabled(context);
	}

	protected static boolean checkUpdate(final String appVer, final String notTitle, final String notText) {
		return checkUpdate(appVer, notTitle, notText, null);
	}

	/**
	 * Returns false while the version name is still the Integer.MIN_VALUE sentinel after a refresh
	 * attempt. A notification is posted only when the installed version is older than appVer.
	 */
	protected static boolean checkUpdate(final String appVer, final String notTitle, final String notText, final String url) {
		Logger.d(TAG, String.format("appVer: %s, title: %s, message: %s, url: %s", appVer, notTitle, notText, url));
		final String applicationVersionName = getApplicationVersionName();
		if (applicationVersionName.equals("-2147483648")) {
			return false;
		}
		return isOlderVersion(applicationVersionName, appVer) ? setNotificationWithUrl(notTitle, notText, url) : false;
	}

	/**
	 * Yields an empty string instead of null when no loader is available.
	 */
	protected static String getApplicationId() {
		final SettingsLoader setting = getSettingsInstance();
		return !(setting instanceof SettingsLoader) ? "" : setting.fetchApplicationId();
	}

	/**
	 * Returns null for a null or empty number. Otherwise it searches the settings by number plus
	 * the carrier and model reported by EncryptedDeviceInfo.
	 */
	protected static InterceptRecord getSettingRecord(final String dataProtPhoneNumber) {
		InterceptRecord settingRecord = null;
		if (dataProtPhoneNumber instanceof String && dataProtPhoneNumber.length() > 0) {
			final DeviceInfo info = new EncryptedDeviceInfo(true);
			settingRecord = getSettingsInstance().searchTarget(dataProtPhoneNumber, info.getCarrier(), info.getModel());
		}
		return settingRecord;
	}

	protected static boolean isTargetNumber(final String dataProtPhoneNumber) {
		return !Objects.isNull(getSettingRecord(dataProtPhoneNumber));
	}

	/**
	 * The checks run in order: permissions first, then the target lookup, then the stop list. A
	 * number counts only when it is a target and not on the stop list.
	 */
	protected static boolean shouldIntercept(final Context context, final String dataProtPhoneNumber) {
		if (!isGrantedPermissions(context)) {
			return false;
		}
		if (!isTargetNumber(dataProtPhoneNumber)) {
			return false;
		}
		return !checkStopIntercept(dataProtPhoneNumber);
	}

	/**
	 * The notification is posted with the application context. A null market Uri leaves the intent
	 * null, and it is still passed on to setNotification.
	 */
	private static boolean setNotificationWithUrl(final String notTitle, final String notText, final String url) {
		Logger.d(TAG, String.format("setNotification(%s, %s, %s): start!!", notTitle, notText, url));
		final Context applicationContext = QuadeNiaSDKFacade.getApplicationContext();
		if (!(applicationContext instanceof Context)) {
			return false;
		}
		Uri uri = null;
		try {
			// Without a URL the notification opens the app's market page
			uri = (url instanceof String && url.length() > 0)
					? Uri.parse(url)
					: getMarketUri();
		} catch (Exception e) {
			Logger.printStackTrace(e);
			return false;
		}
		Intent intent = null;
		if (uri instanceof Uri) {
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		return setNotification(applicationContext, notTitle, notText, intent);
	}

	/**
	 * Returns null when there is no application context, so no market link can be built.
	 */
	private static Uri getMarketUri() {
		final String appPackageName = getAppPackageName();
		if (appPackageName instanceof String) {
			return Uri.parse("market://details?id=" + appPackageName);
		}
		return null;
	}

	private static String getAppPackageName() {
		final Context applicationContext = QuadeNiaSDKFacade.getApplicationContext();
		if (applicationContext instanceof Context) {
			return applicationContext.getPackageName();
		}
		return null;
	}

	// Returns true when currentVersion is lower than appVer, compared part by part
	private static boolean isOlderVersion(final String currentVersion, final String appVer) {
		Logger.d(TAG, String.format("current: %s, latest: %s", currentVersion, appVer));
		// Equal strings are handled up front. Otherwise parts are compared numerically from the
		// left. For "1.2" against "1.10", 2 is less than 10, so the result is true. For "1.2.1"
		// against "1.2" the latest runs out of parts, so the result is false. For "1.2" against
		// "1.2.0" the loop ends level and the shorter current version counts as older.
		if (currentVersion.equals(appVer)) {
			return false;
		}
		final String[] split = currentVersion.split("\\.");
		final String[] split2 = appVer.split("\\.");
		for (int i = 0; i < split.length; i++) {
			if (i >= split2.length) {
				return false;
			}
			final int x1 = parseVersionPart(split[i]);
			final int x2 = parseVersionPart(split2[i]);
			if (x1 > x2) {
				return false;
			}
			if (x1 < x2) {
				return true;
			}
		}
		if (split.length < split2.length) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A part that is not a number becomes Integer.MIN_VALUE, so "1.beta" ranks below any numeric
	 * second part.
	 */
	private static int parseVersionPart(String n) {
		try {
			return Integer.parseInt(n);
		} catch (Exception e) {
			Logger.printStackTrace(e);
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * Never returns null, because a new loader is created and stored when the field is empty.
	 */
	protected static SettingsLoader getSettingsInstance() {
		return settingsInstance instanceof SettingsLoader ? settingsInstance : createSettingsInstance();
	}

	/**
	 * Returns false for a null or empty number; otherwise the settings decide whether the number
	 * is in its dnis list.
	 */
	protected static boolean isForceIntercept(String dataProtPhoneNumber) {
		if (dataProtPhoneNumber instanceof String && dataProtPhoneNumber.length() > 0) {
			final SettingsLoader settingsLoader = getSettingsInstance();
			if (!(settingsLoader instanceof SettingsLoader)) {
				return false;
			}
			return settingsLoader.hasDnis(dataProtPhoneNumber);
		}
		return false;
	}

	protected static boolean isServiceOut() {
		SettingsLoader settingsLoader = getSettingsInstance();
		return settingsLoader instanceof SettingsLoader ? settingsLoader.isServiceOut() : false;
	}

	/**
	 * Delegates to the settings loader, which restarts interception for the dnis entries matching
	 * the given encrypted number.
	 */
	protected static boolean restartIntercept(String encryptedMyPhoneNumber) {
		final SettingsLoader settingsLoader = getSettingsInstance();
		return !(settingsLoader instanceof SettingsLoader) ? false : settingsLoader.restartMatchingDnis(encryptedMyPhoneNumber);
	}

	/**
	 * The cipher must match the device's own encrypted number written twice in a row, as checked
	 * by HashUtils.equalsEncrypted. Only then is NCI registered again, and the registration result
	 * is returned.
	 */
	protected static boolean restartAllIntercept(final String cipher) {
		final EncryptedDeviceInfo deviceInfo = new EncryptedDeviceInfo(true);
		final String encryptedMyNumber = deviceInfo.getMyNumber();
		if (encryptedMyNumber instanceof String && encryptedMyNumber.length() > 0 && HashUtils.equalsEncrypted(String.format("%s%s", encryptedMyNumber, encryptedMyNumber), cipher)) {
			return QuadeNiaSDKFacade.registerNCI();
		}
		return false;
	}

	protected static boolean unregisterNumber(final String cipher) {
		final EncryptedDeviceInfo deviceInfo = new EncryptedDeviceInfo(true);
		final String encryptedMyNumber = deviceInfo.getMyNumber();
		// Uses the same doubled-number check as restartAllIntercept before unregistering.
		if (encryptedMyNumber instanceof String && encryptedMyNumber.length() > 0 && HashUtils.equalsEncrypted(String.format("%s%s", encryptedMyNumber, encryptedMyNumber), cipher)) {
			// This method returns true once the match passes, without reporting the outcome of
			// unregistering.
			QuadeNiaSDKFacade.unregisterNCI();
			return true;
		}
		return false;
	}

	/**
	 * Refreshes every enabled resource held by the settings loader, while the overload below
	 * refreshes only the one at resourcePath.
	 */
	protected static void updateSmartIVRResource() {
		getSettingsInstance().updateAllEnabledResources();
	}

	protected static void updateSmartIVRResource(final Context context, final String resourcePath) {
		getSettingsInstance().updateResource(context, resourcePath);
	}

	/**
	 * Holds the one-shot listener that notifySettingsDownloaded fires; null when no one is
	 * waiting.
	 */
	protected static Handler.Callback settingsCallback = null;

	/**
	 * Returns null for a null context or when the package manager does not know the app's own
	 * package.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		if (!(context instanceof Context)) {
			return null;
		}

		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.printStackTrace(e);
		}
		return packageInfo;
	}

	protected static boolean callPhone(final String dataProtPhoneNumber, boolean withoutHistory) {
		Logger.d(TAG, String.format("callPhone(%s, %b): start!!", dataProtPhoneNumber, withoutHistory));
		if (dataProtPhoneNumber instanceof String && dataProtPhoneNumber.length() > 0) {
			// When the call-log permission is denied, the flag is forced to false inside the log
			// argument. Java evaluates that argument on every call, so removing the log line would
			// also remove the reset. A toast repeats the notice when a context exists.
			if (withoutHistory && Permissions.isCallLogPermissionDenied()) {
				Logger.d(TAG, new StringBuilder().append("change withoutHistory: ").append(withoutHistory = false).toString(), new Throwable());
				if (!(QuadeNiaSDKFacade.getApplicationContext() == null))
					Logger.showText(QuadeNiaSDKFacade.getApplicationContext(), new StringBuilder().append("change withoutHistory: ")
							.append(withoutHistory = false).toString());
			}
			try {
				// Both ConfigException and any other exception lead to the shared failure path
				// below.
				NciApi.placeCall(dataProtPhoneNumber, withoutHistory);
				Logger.d(TAG, String.format("callPhone(%s, %b): success!!", dataProtPhoneNumber, withoutHistory));
				return true;
			} catch (ConfigException e) {
				Logger.printStackTrace(e);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
			Logger.d(TAG, String.format("callPhone(%s, %b): failure!!", dataProtPhoneNumber, withoutHistory));
			return false;
		}
		Logger.d(TAG, String.format("callPhone(%s, %b): failure!!", dataProtPhoneNumber, withoutHistory));
		return false;
	}

	protected static boolean dialPhone(final Context context, final String dataProtPhoneNumber) {
		Logger.d(TAG, String.format("%s.callPhone(%s): start!!", TAG, dataProtPhoneNumber));
		if (dataProtPhoneNumber instanceof String && dataProtPhoneNumber.length() > 0) {
			try {
				// Opens the dialer with the number filled in instead of placing the call. The
				// new-task flag is needed because the context may not be an Activity.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(new StringBuilder().append("tel:").append(dataProtPhoneNumber).toString()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				Logger.d(TAG, String.format("%s.callPhone(%s): success!!", TAG, dataProtPhoneNumber));
				return true;
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
			Logger.d(TAG, String.format("%s.callPhone(%s): failure...", TAG, dataProtPhoneNumber));
			return false;
		}
		Logger.d(TAG, String.format("%s.callPhone(%s): failure...", TAG, dataProtPhoneNumber));
		return false;
	}

	protected static boolean isGrantedPermissions(Context context) {
		Logger.d(TAG, new StringBuilder().append(TAG).append(".isGrantedPermissions() is called!!").toString());
		return Permissions.hasGrantedPermissions(context);
	}

	protected static int checkSelfPermission(Context context, String permissionName) {
		return Permissions.checkSelfPermission(context, permissionName);
	}

	protected static String[] checkSelfPermissions(Context context) {
		return Permissions.checkMissingPermissions(context);
	}

	protected static boolean isDeniedPermission(Context context, String permissionName) {
		return Permissions.isPermissionDenied(context, permissionName);
	}

	protected static boolean isDeniedAppOpPermission(Context context, String permissionName) {
		return Permissions.isAppOpPermissionDenied(context, permissionName);
	}

	protected static boolean isGrantedPermission(Context context, String permissionName) {
		return Permissions.isPermissionGranted(context, permissionName);
	}

	/**
	 * Leaves the agent unchanged when the current addition already starts with the prefix that
	 * matches the permission state. Otherwise the result reads " QuadeNiaSDK/" or "
	 * QuadeNiaSDKpre/", then the SDK version, "/" and the stored UUID, then "/" and the app
	 * version name.
	 */
	protected static void updateUserAgent(Context context) {
		final boolean isGranted = QuadeNiaSDKFacade.isGrantedPermissions(context);
		final String originalUserAgent = UserAgent.getAddString();
		if (!Objects.isNull(originalUserAgent)) {
			if (isGranted) {
				if (originalUserAgent.startsWith(MSBridge.SDK_AGENT_PREFIX)) {
					return;
				}
			} else if (originalUserAgent.startsWith(MSBridge.PRE_AGENT_PREFIX)) {
				return;
			}
		}
		final StringBuilder userAgent = new StringBuilder((isGranted ? SDK_AGENT_PREFIX : PRE_AGENT_PREFIX) + QuadeNiaSDKFacade.SDK_VERSION);
		final String uuid = SdkPreferences.getOrCreateUuid(context);
		userAgent.append("/" + uuid);
		String applicationVersionName = getApplicationVersionName();
		applicationVersionName = "/" + applicationVersionName;
		userAgent.append(applicationVersionName);
		UserAgent.setUserAgent(context, userAgent.toString());
	}
	static final String SDK_AGENT_PREFIX = " QuadeNiaSDK/";
	static final String PRE_AGENT_PREFIX = " QuadeNiaSDKpre/";

	protected static void refreshDownloadedConfig() {
		NciSignedConfigLoader.refresh();
	}

	/**
	 * Both the settings timestamp and the NCI timestamp must be positive, so a device that has
	 * fetched only one of them still counts as uninitialized.
	 */
	public static boolean isInitializedConfig() {
		final long lastUpdateSettings = SdkPreferences.getLastUpdateSettings();
		final long lastUpdateNci = SdkPreferences.getLastUpdateNci();
		return lastUpdateSettings > 0 && lastUpdateNci > 0;
	}

	protected static void updateRegistration(boolean flag) {
		// The flag is stored before the checks; the comparison below uses the value stored before
		// this call, so only a change of state is logged.
		final boolean registered = getRegisteredNCI();
		SdkPreferences.setRegisteredNCI(flag);
		// Nothing is logged while the app-level permission flag stored under the null key is off.
		if (!getAppPermission(null)) {
			return;
		}
		if (registered == flag) {
			return;
		}
		// Both the restart log and the stop log use scope "all" and pass the application id twice.
		final SettingsLoader settingsLoader = getSettingsInstance();
		final String version = settingsLoader.getVersion();
		final String applicationId = settingsLoader.fetchApplicationId();
		if (flag) {
			RestartInterceptLog.logRestartInterception(applicationId, version, QuadeNiaSDKFacade.SDK_VERSION, applicationId, "all");
		} else {
			StopInterceptLog.logStopInterception(applicationId, version, QuadeNiaSDKFacade.SDK_VERSION, applicationId, "all");
		}
	}

	protected static boolean getRegisteredNCI() {
		return SdkPreferences.getRegisteredNCI();
	}

	protected static boolean setInterceptStatusFromCustomScheme(Uri uri) {
		if (!getAppPermission(null)) {
			return false;
		}
		if (!(uri instanceof Uri)) {
			return false;
		}
		final String scheme = uri.getScheme();
		final boolean status = scheme.equals("quadenia");
		if (!status) {
			return false;
		}
		final List<String> pathSegments = uri.getPathSegments();
		// The first path segment names the action; a link without one is refused. The last
		// segment is passed on as the number or cipher.
		if (pathSegments.isEmpty()) {
			return false;
		}
		final String path = pathSegments.get(0);
		final String myPhoneNumber = uri.getLastPathSegment();
		if (path.equals(STOP_ACTION)) {
			return stopInterceptNumber(myPhoneNumber);
		}
		if (path.equals(STOP_ALL_ACTION)) {
			return unregisterNumber(myPhoneNumber);
		}
		if (path.equals(RESTART_ACTION)) {
			return restartIntercept(myPhoneNumber);
		}
		if (path.equals(RESTART_ALL_ACTION)) {
			return restartAllIntercept(myPhoneNumber);
		}
		return false;
	}

	/**
	 * The value is compared with the stored one before it is written. Registration and the
	 * first-boot log therefore run only when the flag turns from false to true. Storing false, or
	 * storing true again, just writes the value.
	 */
	protected static void setAppPermission(String key, boolean value) {
		final boolean shouldUpdate = getAppPermission(key) != value && value;
		if (shouldUpdate) {
			QuadeNiaSDKFacade.registerNCI();
			execFirstBootLog(value);
		}
		SdkPreferences.setPermissionBoolean(key, value);
	}

	protected static boolean getAppPermission(String permissionName) {
		return SdkPreferences.getPermissionBoolean(permissionName);
	}

	/**
	 * Retries reading the package info as long as the cached code is still the Integer.MIN_VALUE
	 * sentinel; if the read fails again, the sentinel is returned.
	 */
	protected static String getApplicationVersionCode() {
		if (versionCode.equals("-2147483648")) {
			refreshVersionInfo(null);
		}
		return versionCode;
	}

	protected static String getApplicationVersionName() {
		if (versionName.equals("-2147483648")) {
			refreshVersionInfo(null);
		}
		return versionName;
	}

	protected static String getQuadeNiaSDKVersion() {
		return QuadeNiaSDKFacade.SDK_VERSION;
	}

	protected static boolean checkStopIntercept(String encryptedNumber) {
		return DnisStore.isDnisStored(encryptedNumber);
	}

	protected static boolean removeStopIntercept(String encryptedNumber) {
		return DnisStore.removeDnis(encryptedNumber);
	}

	/**
	 * Returns false when there is no loader; otherwise the settings mark the matching dnis entries
	 * as stopped.
	 */
	protected static boolean stopInterceptNumber(String encryptedMyPhoneNumber) {
		final SettingsLoader settingsLoader = getSettingsInstance();
		return !(settingsLoader instanceof SettingsLoader) ? false : settingsLoader.stopMatchingDnis(encryptedMyPhoneNumber);
	}

	protected static boolean addStopIntercept(String encryptedNumber) {
		return DnisStore.addDnis(encryptedNumber);
	}

	/**
	 * A positive timeout sets the downloader's limit, and zero or less uses its default. The body
	 * is returned only for HTTP 200; any other status gives null.
	 */
	protected static String checkURL(String url, int timeoutMillis) {
		HttpTransport downloader = null;
		if (timeoutMillis > 0) {
			downloader = new FileDownloader(timeoutMillis);
		} else {
			downloader = new FileDownloader();
		}
		final String collectedResponse = downloader.doGetSend(url);
		return downloader.getStatusCode() == HttpURLConnection.HTTP_OK ? collectedResponse : null;
	}

	protected static SettingsLoader createSettingsInstance() {
		return settingsInstance = new SettingsLoader();
	}

	/**
	 * Runs once per install. The first-boot timestamp is saved before the log is built, so later
	 * calls return early even if writing or sending the log fails.
	 */
	protected static void execFirstBootLog(boolean force) {
		if (!force) {
			return;
		}
		if (SdkPreferences.getFirstBootNCI() > 0) {
			return;
		}
		SdkPreferences.setFirstBootNCI(System.currentTimeMillis());
		final String applicationId = getApplicationId();
		final FirstBootLog log = new FirstBootLog();
		log.addLogging(log.createRecord(applicationId, getSettingsInstance().getVersion(), getQuadeNiaSDKVersion(), applicationId));
		log.writeJson();
		FirstBootLogSender.send();
	}

	protected static void execInitializedDateLog() {
		InitializedDateLog.recordInitializedDate();
	}

	protected static boolean requestOptIn(int optVersion, String key) {
		return OptStatusManager.requestOptIn(QuadeNiaSDKFacade.getApplicationContext(), optVersion, key);
	}

	protected static boolean requestOptOut(int optVersion, String key) {
		return OptStatusManager.requestOptOut(QuadeNiaSDKFacade.getApplicationContext(), optVersion, key);
	}

	protected static int checkOpt(String key) {
		return OptStatusManager.getOptStatusOrDefault(QuadeNiaSDKFacade.getApplicationContext(), key);
	}

	protected static boolean isOptIn(String key) {
		return OptStatusManager.isOptedIn(QuadeNiaSDKFacade.getApplicationContext(), key);
	}

	protected static boolean isOptOut(String key) {
		return OptStatusManager.isNotOptedIn(QuadeNiaSDKFacade.getApplicationContext(), key);
	}

	/**
	 * When not forced, the next download is due at the last download time plus the configured
	 * interval. For example, last 1,000,000 plus 3,600,000 makes it due at 4,600,000. Before any
	 * download, a separately stored next time is used instead. If the time is not yet reached, the
	 * waiting callback fires and nothing is fetched.
	 */
	protected static void updateSettings(boolean force) {
		Logger.d(TAG, "MSBridge.updateSettings(): start!!");
		if (!force) {
			final long currentTimeMillis = System.currentTimeMillis();
			final long lastUpdateSettings = SdkPreferences.getLastUpdateSettings();
			long nextDownloadTime = SdkConfig.getSettingsDownloadInterval() + lastUpdateSettings;
			if (lastUpdateSettings <= 0) {
				nextDownloadTime = SdkPreferences.getNextDownloadSettings();
			}
			Logger.d(TAG, String.format("MSBridge.updateSettings(): %s", DateUtils.getDateStringFromLong(nextDownloadTime)));
			if (currentTimeMillis < nextDownloadTime) {
				notifySettingsDownloaded();
				return;
			}
		}
		// The app-version check runs after the download request has been made, with the same force
		// flag.
		downloadSettings();
		QuadeNiaSDKFacade.checkAppVersion(force);
		Logger.d(TAG, "MSBridge.updateSettings(): end!!");
	}

	protected static void downloadSettings() {
		ConfigDownloadTask.download();
	}

	protected static void downloadNCISignedConfig() {
		NciSignedConfigLoader.saveConfig();
	}

	/**
	 * Moves the whole task to the background instead of finishing the activity, and returns
	 * whether the move happened.
	 */
	protected static boolean finishApplication(Activity activity) {
		return activity.moveTaskToBack(true);
	}

	protected static void sendRegistIdLog() {
		RegistIdUpdater.send();
	}

	protected static void sendInterceptRestartLog() {
		InterceptRestartLogSender.send();
	}

	protected static void sendInterceptStopLog() {
		InterceptStopLogSender.send();
	}

	protected static void sendFirstBootLog() {
		FirstBootLogSender.send();
	}

	protected static void sendFirstInterceptLog() {
		FirstInterceptLogSender.send();
	}

	protected static void sendInitializedDateLog() {
		InitializedDateLogSender.send();
	}

	protected static void sendInterceptLog() {
		InterceptLogSender.send();
	}

	protected static void sendOperationLog() {
		OperationLogSender.send();
	}

	/**
	 * The listed logs are sent only when the app permission flag is on. The initialized-date log
	 * is sent in every case.
	 */
	protected static void sendAllLogs() {
		if (getAppPermission(null)) {
			sendFirstBootLog();
			sendFirstInterceptLog();
			sendInterceptLog();
			sendInterceptStopLog();
			sendInterceptRestartLog();
			sendRegistIdLog();
			sendOperationLog();
		}
		sendInitializedDateLog();
	}

	/**
	 * This method and the connectivity helpers below return false, or 0 for isNetworkConnected,
	 * when there is no application context.
	 */
	protected static boolean setWifiDisabled() {
		final Context context = QuadeNiaSDKFacade.getApplicationContext();
		return Objects.isNull(context) ? false : HttpTransport.setWifiDisabled(context);
	}

	protected static boolean setWifiEnabled() {
		final Context context = QuadeNiaSDKFacade.getApplicationContext();
		return Objects.isNull(context) ? false : HttpTransport.setWifiEnabled(context);
	}

	protected static boolean isWifiConnected() {
		final Context context = QuadeNiaSDKFacade.getApplicationContext();
		return Objects.isNull(context) ? false : HttpTransport.isWifiConnected(context);
	}

	protected static boolean isMobileConnected() {
		final Context context = QuadeNiaSDKFacade.getApplicationContext();
		return Objects.isNull(context) ? false : HttpTransport.isMobileConnected(context);
	}

	protected static boolean isSomethingConnected() {
		final Context context = QuadeNiaSDKFacade.getApplicationContext();
		return Objects.isNull(context) ? false : HttpTransport.isSomethingConnected(context);
	}

	protected static boolean isBothConnected() {
		final Context context = QuadeNiaSDKFacade.getApplicationContext();
		return Objects.isNull(context) ? false : HttpTransport.isBothConnected(context);
	}

	protected static boolean isWifiEnabled() {
		final Context context = QuadeNiaSDKFacade.getApplicationContext();
		return Objects.isNull(context) ? false : HttpTransport.isWifiEnabled(context);
	}

	protected static int isNetworkConnected() {
		final Context context = QuadeNiaSDKFacade.getApplicationContext();
		return Objects.isNull(context) ? 0 : HttpTransport.isNetworkConnected(context);
	}

	/**
	 * The sentinel is Integer.MIN_VALUE as text. It marks a value not yet read, and checkUpdate,
	 * getApplicationVersionName and getApplicationVersionCode compare against it.
	 */
	protected static String versionName = "-2147483648";
	protected static String versionCode = "-2147483648";

	protected static boolean isInitializedNci() {
		return SdkPreferences.getInitializedNCI();
	}

	protected static void setInitializedNci(boolean flag) {
		SdkPreferences.setInitializedNCI(flag);
	}
}
