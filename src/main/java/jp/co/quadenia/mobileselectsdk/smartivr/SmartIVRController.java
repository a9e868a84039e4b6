/*
 * Runs a screen-based voice menu inside an Activity. It builds a visible WebView and a hidden
 * preload WebView in one FrameLayout, then gets the menu data, either by downloading it or by
 * falling back to the copy on the device. It parses data.json into per-page settings and reacts to
 * page events by playing sounds, showing messages, recording history and hiding or showing footer
 * buttons. Startup goes through setDownloadData or the init timer into postExec, whose body runs
 * only on its first call and ends by loading the start page. Page events come from the WebView
 * clients into onPageStarted and onPageFinished, and Activity lifecycle calls reach start, pause,
 * resume, stop and destroy. soundPlaying and pendingActions are guarded by lock, and urlQueue by
 * urlLock.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.bridge.EncryptedDeviceInfo;
import jp.co.quadenia.mobileselectsdk.bridge.FileResources;
import jp.co.quadenia.mobileselectsdk.network.DateUtils;
import jp.co.quadenia.mobileselectsdk.network.Logger;
import jp.co.quadenia.mobileselectsdk.smartivr.SmartIvrConfig.ActionType;
import jp.co.quadenia.mobileselectsdk.smartivr.SmartIvrConfig.SettingsRecordType;

/**
 * Listens for the main player's completion so queued actions can run after a sound ends, and
 * receives the end of the data download, or the init timeout, through postExec.
 */
public class SmartIVRController implements MediaPlayer.OnCompletionListener, PostExecCallback {
	/** ログ用のタグ (クラスの簡易名)。 */
	static final String logTag = SmartIVRController.class.getSimpleName();
	/** サウンド再生中に発生したアクションをキューに保留する機能が有効なら true。 */
	private static final boolean queueEnabled = false;
	/** blockTouch() で一時的に付与するウィンドウフラグ。 */
	static final int windowFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
	/** ウィンドウフラグを付与してから UnblockTouchTask を実行するまでの遅延(ミリ秒)。 */
	static final long postDelayMillis = 5000;
	/** ウィンドウフラグを付与している間 true。 */
	boolean touchBlocked;
	/**
	 * Set to zero by resetCounters() along with the page event counters.
	 */
	int requestCount;
	/** コントローラを保持する Activity。 */
	Activity activity;
	/** ページ開始のイベントの多重発生を検知するためのカウンタ。 */
	int pageStartCount;
	/** ページ終了のイベントの多重発生を検知するためのカウンタ。 */
	int pageEndCount;
	/** 履歴更新のイベントの回数 (ログに出すのみ)。 */
	int historyUpdateCount;
	/** 初期化のタイムアウトが発生したか否か。 */
	private boolean initTimedOut;
	/** アプリ開始後、postExec() が呼ばれた回数。 */
	private int postExecCount;
	/** true の間、ページ開始時のメッセージ・サウンドを抑止する。 */
	boolean suppressAnnounce;
	/** 電話番号を使用可能な場合 true。 */
	private boolean phoneNumberAllowed;
	/** ページ遷移や発信のログ。 */
	InterceptLogManager pageHistory;
	/** タイムアウト時に使用するハンドラ。 */
	final Handler timeoutHandler;
	/** ハンドラ。 */
	Handler handler;
	/** Activity とのインタフェースとなるメッセージハンドラ。 */
	protected final Handler.Callback messageCallback;
	/**
	 * Plays the start, end and announcement sounds through playSound(). It is the only player
	 * given this object as its completion listener, so its end drives the pending-action loop.
	 */
	private MediaPlayer mainPlayer;
	/**
	 * Plays the touch sound from local files only, without changing soundPlaying or the queue.
	 */
	private MediaPlayer subPlayer;
	/**
	 * Parsed from data.json by loadJson() and null until then; while it is null, the methods that
	 * read it skip their sound and action steps.
	 */
	SmartIvrConfig ivrConfig;
	/**
	 * Screen settings keyed by ScreenConfig.tag and matched against the last path segment of a
	 * page URL. A later entry with a duplicate tag replaces the earlier one.
	 */
	private LinkedHashMap<String, ScreenConfig> menuItems;
	/**
	 * Per-page resume windows keyed by page name; resume() compares their time (in seconds) with
	 * the time spent paused.
	 */
	private LinkedHashMap<String, PageTimeSetting> prevPages;
	/**
	 * Base data directory; getDataDirPath() appends dataDirSuffix to it.
	 */
	private String dataDir;
	/**
	 * Either "/default" or "/download/<downloadTag>", chosen in postExec() once the data is ready.
	 */
	private String dataDirSuffix;
	/** 発信先のインターセプト番号。*/
	private String interceptNumber;
	/**
	 * Application cache path set on both WebViews.
	 */
	private String cacheDir;
	/**
	 * Taken from the settings record; it names the download directory and is the last part of the
	 * version URL.
	 */
	private String downloadTag;
	/**
	 * Init and download timeout in milliseconds. Zero or less disables the init timer.
	 */
	private int downloadTimeout;
	/**
	 * Copied from the current page's is_footer; when it is zero, onPageFinished hides every footer
	 * button whatever menuFlags holds.
	 */
	private int footerFlag;
	/**
	 * Milliseconds, 60000 by default, replaced by internet_timeout × 1000 in loadJson().
	 */
	private long internetTimeout;
	private long internetStartTime;
	/**
	 * Selects STREAM_MUSIC when true and STREAM_VOICE_CALL when false, both for playback and for
	 * the volume keys.
	 */
	private boolean speakerOn;
	/**
	 * Not cancellable. It is shown while a page, a call or the download is in progress and
	 * dismissed when a page finishes, in postExec() and in destroy().
	 */
	Dialog waitDialog;
	private MessageDialog messageDialog;
	/** サウンドが再生中に発生した音声再生以外の要求を保留するためのキュー。 */
	private LinkedList<SettingRecord> pendingActions;
	/** サウンドが再生中ならばtrue。 */
	private boolean soundPlaying;
	/**
	 * Guards soundPlaying and pendingActions between the player's completion callback and the page
	 * and lifecycle methods.
	 */
	private Object lock;
	/**
	 * From ahead_caching in the config; when set, finished local pages collect their http(s) links
	 * for preloading.
	 */
	private boolean aheadCaching;
	/**
	 * From cache_term in the config; when set, destroy() clears the main WebView cache.
	 */
	private boolean cacheEnabled;
	/**
	 * Makes announceStart() play the start announcement at most once per controller.
	 */
	private boolean startAnnounced;
	/**
	 * Set in pause() and on the first announcement; resume() measures the time spent away from
	 * this value.
	 */
	private long lastActiveTime;
	/**
	 * Set in onPageStarted(); resume() reloads it and saveLatest() stores it.
	 */
	private String currentUrl;
	private String currentPageName;
	/** このアプリの中身を表示するメインの WebView。 */
	WebView mainWebView;
	/** 非表示の WebView。 */
	private WebView preloadWebView;
	/**
	 * The preload view is added first and the main view second, so the main WebView is drawn on
	 * top.
	 */
	private FrameLayout rootLayout;
	/**
	 * Set in onPageStarted() and cleared in onPageFinished(), so a finish event without a matching
	 * start still runs the start handling.
	 */
	private boolean pageLoaded;
	/**
	 * Stays false until the first page has started, so no touch sound plays on the very first
	 * page.
	 */
	private boolean firstPageShown;
	/**
	 * Set when keyUp() sends the WebView back. While it is true, keyUp() returns true for every
	 * key.
	 */
	boolean backPressed;
	/**
	 * When true, pause() finishes the Activity.
	 */
	boolean finishOnPause;
	/** 各メニューの表示設定。 */
	private int[] menuFlags;
	/**
	 * Guards urlQueue. The head of the queue is the URL the preload WebView is currently loading.
	 */
	private Object urlLock;
	/** preloadWebView で先読みする URL のキュー。 */
	private LinkedList<String> urlQueue;
	/**
	 * Set through setInternetWaiting() and cleared at the end of onPageFinished();
	 * isInternetTimedOut() only counts time while it is true.
	 */
	boolean internetWaiting = false;
	
	/**
	 * The launching intent must carry the MS_SETTINGS_RECORD string array, and each setting is
	 * read by a SettingsRecordType ordinal, so the array must be long enough for every index used.
	 */
	public SmartIVRController(final Activity targetActivity) {
		phoneNumberAllowed = false;
		speakerOn = false;
		pageHistory = null;
		activity = null;
		mainPlayer = null;
		subPlayer = null;
		ivrConfig = null;
		menuItems = null;
		prevPages = null;
		dataDirSuffix = "/default";
		// 1 × 60 × 1000 = 60000 ms, used until loadJson() replaces it.
		internetTimeout = 1 * 60 * 1000;
		internetStartTime = 0L;

		// Indexes 0 to 3 hold the back, top, setting and speaker flags, in the order
		// onPageStarted() copies them. All start at 1 so the buttons stay visible until a page's
		// config says otherwise.
		menuFlags = new int[4];
		for (int i = 0; i < menuFlags.length; i++) {
			menuFlags[i] = 1;
		}
		
		waitDialog = null;
		messageDialog = null;
		pendingActions = null;
		soundPlaying = false;
		lock = new Object();
		aheadCaching = false;
		cacheEnabled = false;
		currentPageName = null;
		currentUrl = null;
		mainWebView = null;
		preloadWebView = null;
		rootLayout = null;
		urlLock = new Object();
		urlQueue = new LinkedList<String>();
		startAnnounced = false;
		destroyed = false;
		pageLoaded = false;
		firstPageShown = false;
		backPressed = false;
		handler = new Handler();
		finishOnPause = false;
        touchBlocked = false;
		requestCount = 0;
		pageStartCount = 0;
		pageEndCount = 0;
		historyUpdateCount = 0;
		
		initTimedOut = false;
		postExecCount = 0;
		suppressAnnounce = false;
		timeoutHandler = new TimeoutHandler();
		messageCallback = new ActivityMessageHandler(this);
		footerFlag = 1;

		activity = targetActivity;
		String[] settings = activity.getIntent().getStringArrayExtra(
				"MS_SETTINGS_RECORD");
		dataDir = SmartIVRUtils.getDataFilePath(targetActivity);
		pageHistory = new InterceptLogManager(activity, dataDir, settings);
		
		interceptNumber = settings[SettingsRecordType.MS_SETTINGS_RECORD_TYPE_INTERCEPT_NUMBER
				.ordinal()];

		// Worked values: "30" becomes 50 through the lower bound, "0" stays 0 and disables the
		// timer, "-1" stays -1 and also disables it, and a non-number falls back to 5000 in the
		// catch.
		downloadTimeout = 5000;
		try {
			downloadTimeout = Integer
					.valueOf(settings[SettingsRecordType.MS_SETTINGS_RECORD_TYPE_DOWNLOAD_TIMEOUT
							.ordinal()]);
			if (downloadTimeout > 0 && downloadTimeout < 50) {
				downloadTimeout = 50;
			}
		} catch (final Exception e) {
			downloadTimeout = 5000;
		}
		downloadTag = settings[SettingsRecordType.MS_SETTINGS_RECORD_TYPE_DOWNLOAD_TAG
				.ordinal()];
		
		// Created before startInitTimer() runs, because an immediate timeout reaches postExec(),
		// which dismisses this dialog.
		waitDialog = new ProgressDialog(activity);
		waitDialog.setCancelable(false);
		messageDialog = new MessageDialog(activity);
		messageDialog.setCancelable(true);
		mainPlayer = new MediaPlayer();
		subPlayer = new MediaPlayer();
		cacheDir = SmartIVRUtils.getCacheFilePath(activity);
		rootLayout = new FrameLayout(activity);
		// This WebView only preloads queued URLs and stays invisible; it refuses universal access
		// from file URLs on Jelly Bean and later.
		preloadWebView = new WebView(targetActivity);
		preloadWebView.getSettings().setAllowFileAccess(true);
		preloadWebView.getSettings().setAppCachePath(cacheDir);
		preloadWebView.setVisibility(View.INVISIBLE);
		preloadWebView.setWebViewClient(new WebViewClient());
		preloadWebView.setWebChromeClient(new WebChromeClient());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			preloadWebView.getSettings().setAllowUniversalAccessFromFileURLs(
					false);
		}
		// Replaces the plain WebViewClient set a few lines above, so the preload client is the one
		// that receives load events.
		preloadWebView.setWebViewClient(new SmartIVRPreloadWebViewClient(this));
		rootLayout.addView(preloadWebView);
		mainWebView = new WebView(targetActivity);
		mainWebView.getSettings().setAllowFileAccess(true);
		mainWebView.getSettings().setAppCachePath(cacheDir);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mainWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		mainWebView.getSettings().setDomStorageEnabled(true);
		mainWebView.getSettings().setDatabaseEnabled(true);
		// Web database files go to the app's private "webstorage" directory.
		String databasePath = activity.getApplicationContext().getDir("webstorage", Context.MODE_PRIVATE).getPath();
		Logger.logDebug(logTag, String.format("database path: %s", databasePath));
		mainWebView.getSettings().setDatabasePath(databasePath);
		// Cookies are accepted and synced, and expired ones are removed before any page loads.
		CookieSyncManager.createInstance(targetActivity);
        CookieSyncManager.getInstance().startSync();
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        android.webkit.CookieManager.getInstance().removeExpiredCookie();
		rootLayout.addView(mainWebView);
		// The page events, touch events and key events of the main WebView are all passed back to
		// this controller.
		mainWebView.setWebViewClient(new SmartIVRWebViewClient(this));
		mainWebView.setWebChromeClient(new SmartIVRWebChromeClient(this));
		mainWebView.setOnTouchListener(new SmartIVRTouchListener(this));
		mainWebView.setOnKeyListener(new SmartIVRKeyListener(this));
		pendingActions = new LinkedList<SettingRecord>();
		soundPlaying = false;
		// Zeroes the counters before the first page so onPageStarted() handles it.
		resetCounters();
		// Has to follow the downloadTimeout parsing above, because the remaining time is computed
		// from it.
		startInitTimer();
		
		String isMyNumberAllowed = settings[SettingsRecordType.MS_SETTINGS_RECORD_TYPE_CAN_GET_USER_PHONE_NUMBER.ordinal()];
		// Only the exact string "1" allows the phone number; null or any other value leaves it
		// false.
		phoneNumberAllowed = isMyNumberAllowed != null && isMyNumberAllowed.equals("1") ? true : false;
	}

	private boolean clearWebViewCache(final WebView webView) {
		return SmartIVRUtils.clearWebViewCache(webView);
	}

	/**
	 * Runs on the Timer's thread and only posts a message, so the timeout handling itself runs on
	 * the looper of the thread that created timeoutHandler.
	 */
	class TimeoutTask extends TimerTask {		
		public void run() {
			timeoutHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Acts only while postExec() has not yet been called. If the download already finished, the
	 * timeout does nothing; otherwise it forces postExec() with 408 (HTTP_CLIENT_TIMEOUT), which
	 * makes it use the default data.
	 */
	class TimeoutHandler extends Handler {
		public void handleMessage(Message msg) {
			Logger.logDebug(logTag, String.format("timeout mCntPostExec: %d", postExecCount));
			if(postExecCount <= 0){
				initTimedOut = true;
				postExec(false, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
			}
		}
	}
	/**
	 * what == 1 calls the success function with msg.obj, which must then be non-null; any other
	 * what calls the error function with msg.obj's text, or "" when it is null. It returns false,
	 * so the Handler's own handleMessage still runs.
	 */
	class JsMessageCallback implements Handler.Callback {
		String successFunction;
		String errorFunction;
		protected JsMessageCallback(String successFunction, String errorFunction) {
			this.successFunction = successFunction;
			this.errorFunction = errorFunction;
		}
		public boolean handleMessage(Message msg) {
			// what == 1 が成功
			if(msg.what != 1) {
				notifyJsError(errorFunction, msg.obj != null ? msg.obj.toString() : "");
			} else {
				notifyJsSuccess(successFunction, msg.obj.toString());
			}
			return false;
		}
		
	}
	/**
	 * needLoad is true only when the queue was empty before the new URLs were added. Loading
	 * therefore starts only when nothing is in flight; otherwise loadNextQueuedUrl() moves on
	 * after the current load. Exceptions such as an empty queue are logged.
	 */
	class LoadQueuedUrlTask implements Runnable {
		boolean needLoad;
		public LoadQueuedUrlTask(boolean needLoad) {
			this.needLoad = needLoad;
		}
		@Override
		public void run() {
			try {
				synchronized (urlLock) {
					if (needLoad) {
						preloadWebView.loadUrl(urlQueue.getFirst());
					}
				}
			} catch (Exception e) {
				Logger.logDebug(logTag, e.toString());
			}
		}
	}
	// instance methods
	void addWindowFlags(Activity activity, int flags) {
		// Window flag failures are logged and not passed to the caller.
		try {
			activity.getWindow().addFlags(flags);
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
	}
	void clearWindowFlags(Activity activity, int flags) {
		try {
			activity.getWindow().clearFlags(flags);
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
	}
	/**
	 * このインスタンスが使用する JavaScript コールバック関数のための、 handleMessage()
	 * を実装した Handler.Callback を返す。
	 * 
	 * @param successFunction
	 *            成功時のコールバック関数名。
	 * @param errorFunction
	 *            失敗時のコールバック関数名。
	 */
	protected Handler.Callback createJsCallback(
			final String successFunction, final String errorFunction) {
		return new JsMessageCallback(successFunction, errorFunction);
	}
	private boolean handleUrlScheme(final String url) {
		try {
			if (url.indexOf("local:") == 0 || url.indexOf("http://") == 0
					|| url.indexOf("https://") == 0) {
			} else if (url.indexOf("app:") == 0) {
				if (SmartIVRUtils.startActivity(activity, url)) {
					pageHistory.addEntry(url);
					activity.finish();
				}
			} else if (url.indexOf("tel:") == 0) {
				if (url.length() > 4) {
					pageHistory.addEntry(url);
					waitDialog.show();
					SmartIVRUtils.callPhone(activity, url.substring(4));
				}
			} else if (url.indexOf("telwoh:") == 0) {
				if(url.length() > 7) {					
					pageHistory.addEntry(url);
					waitDialog.show();
					SmartIVRUtils.callPhoneWithoutHistory(activity, url.substring(7));
				}
			}
		} catch (final Exception e) {
			return false;
		}
		return true;
	}
	/**
	 * Closing any open message first means at most one message dialog is shown.
	 */
	private void showMessageDialog(final String msg) {
		dismissMessage();
		messageDialog.setMessage(msg);
		messageDialog.show();
	}
	private void playSound(final String fileName) {
		if (!SmartIVRUtils.isNotNullString(fileName)) {
			soundPlaying = false;
			return;
		}
		final boolean useLocalFile = (fileName
				.indexOf("http://") != 0
				&& fileName
						.indexOf("https://") != 0) ? true
				: false;
		FileInputStream fis = null;
		try {
			// reset() returns the player to the idle state, the only state in which
			// setDataSource() is accepted, whatever the previous sound left behind.
			mainPlayer.reset();
			if (useLocalFile) {
				Logger.logDebug(logTag, String.format("InternalResource: %s/%s",
						getDataDirPath(), fileName));
				fis  = new FileInputStream(getDataDirPath() + "/" + fileName); 
				mainPlayer.setDataSource(fis.getFD());
			} else {
				Logger.logDebug(logTag, String.format(
						"ExternalResource: %s", fileName));
				mainPlayer.setDataSource(fileName);
			}
			if(speakerOn) {
				mainPlayer.setAudioStreamType((AudioManager.STREAM_MUSIC));				
			}else {
				mainPlayer.setAudioStreamType((AudioManager.STREAM_VOICE_CALL)); 
			}
			mainPlayer.setLooping(false);
			mainPlayer.prepare();
			mainPlayer.seekTo(0);
			// Set again for each sound so that the end of every main sound reaches onCompletion().
			mainPlayer.setOnCompletionListener(this);
			mainPlayer.start();
			soundPlaying = true;
			return;
		} catch (IllegalArgumentException e) {
			Logger.logDebug(logTag, e.toString());
		} catch (SecurityException e) {
			Logger.logDebug(logTag, e.toString());
		} catch (IllegalStateException e) {
			Logger.logDebug(logTag, e.toString());
		} catch (IOException e) {
			Logger.logDebug(logTag, e.toString());
		} finally {
			if (fis instanceof FileInputStream) {
				try {
					fis.close();
				} catch (IOException e) {
					Logger.logDebug(logTag, e.toString());
				}
			}
		}
		soundPlaying = false;
		return;
	}
	/**
	 * Always reads from the data directory and sets no completion listener, so a touch sound can
	 * overlap the main sound without changing soundPlaying or the queue.
	 */
	void playSecondarySound(final String fileName) {
		if (!SmartIVRUtils.isNotNullString(fileName)) {
			return;
		}
		FileInputStream fis = null;
		try {
			fis  = new FileInputStream(getDataDirPath() + "/" + fileName); 
			subPlayer.reset();
			subPlayer.setDataSource(fis.getFD());
			if(speakerOn) {
				subPlayer.setAudioStreamType((AudioManager.STREAM_MUSIC));				
			}else {
				subPlayer.setAudioStreamType((AudioManager.STREAM_VOICE_CALL)); 
			}
			subPlayer.setLooping(false);
			subPlayer.prepare();
			subPlayer.seekTo(0);
			subPlayer.start();
		} catch (IllegalArgumentException e) {
			Logger.logDebug(logTag, e.toString());
		} catch (SecurityException e) {
			Logger.logDebug(logTag, e.toString());
		} catch (IllegalStateException e) {
			Logger.logDebug(logTag, e.toString());
		} catch (IOException e) {
			Logger.logDebug(logTag, e.toString());
		} finally {
			if (fis instanceof FileInputStream) {
				try {
					fis.close();
				} catch (IOException e) {
					Logger.logDebug(logTag, e.toString());
				}
			}
		}
	}
	/**
	 * Null or empty URLs are ignored.
	 */
	private void launchAppOrQueue(final String url) {
		if (SmartIVRUtils.isNotNullString(url)) {
			if (queueEnabled && soundPlaying) {
				pendingActions.add(new SettingRecord(ActionType.ACTION_TYPE_APP,
						url));
			} else {
				handleUrlScheme(url);
			}
		}
	}
	private void openMessageOrQueue(final String message) {
		if (SmartIVRUtils.isNotNullString(message)) {
			if (queueEnabled && soundPlaying) {
				pendingActions.add(new SettingRecord(
						ActionType.ACTION_TYPE_OPEN_MESSAGE, message));
			} else {
				showMessageDialog(message);
			}
		}
	}
	private void playSoundOrQueue(final String soundFile) {
		if (SmartIVRUtils.isNotNullString(soundFile)) {
			if (queueEnabled && soundPlaying) {
				pendingActions.add(new SettingRecord(ActionType.ACTION_TYPE_SOUND,
						soundFile));
			} else {
				playSound(soundFile);
			}
		}
	}
	private void dismissMessage() {
		if (messageDialog.isShowing()) {
			messageDialog.dismiss();
		}
	}
	/**
	 * Does nothing when no message is showing, so no close action is queued or run in that case.
	 */
	private void closeMessageOrQueue() {
		if (messageDialog.isShowing()) {
			if (queueEnabled && soundPlaying) {
				pendingActions.add(new SettingRecord(
						ActionType.ACTION_TYPE_CLOSE_MESSAGE, ""));
			} else {
				dismissMessage();
			}
		}
	}
	/**
	 * Zeroing pageStartCount lets the next onPageStarted() act again; until this runs, repeated
	 * start events are ignored.
	 */
	final void resetCounters() {
		Logger.logDebug(logTag, "resetCounter()");
		requestCount = 0;
		pageStartCount = 0;
		pageEndCount = 0;
		historyUpdateCount = 0;
	}
	/**
	 * Only the time left since the Activity was created is waited. For example, with 5000 ms and
	 * the Activity created 1200 ms ago, the task fires in 3800 ms; if 6000 ms have already passed,
	 * postExec() runs at once with 408.
	 */
	private void startInitTimer() {
		if(downloadTimeout <= 0) {
			return;
		}
		initTimedOut = false;
		long currentTimeMillis = System.currentTimeMillis();
		// Activity 生成からの経過時間を差し引いた残り時間
		long downloadTimeoutMillis = downloadTimeout - (currentTimeMillis - SmartIVRActivity.createdAt);
		
		if(downloadTimeoutMillis <= 0){
			initTimedOut = true;
			postExec(false, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
		}else{
			new Timer().schedule(new TimeoutTask(), downloadTimeoutMillis);
		}
	}
	/**
	 * Returns "" when the config or its top_page is missing.
	 */
	public String TopURL() {
		String top_page = "";
		if (ivrConfig != null && ivrConfig.top_page != null) {
			top_page = ivrConfig.top_page;
		}
		return top_page;
	}
	/**
	 * destroyed is set before the end announcement starts, so onCompletion() knows to release the
	 * player when that sound ends. Both WebViews are detached, destroyed and nulled, so later null
	 * checks in pause(), resume() and loadJavascript() skip them.
	 */
	void destroy() {
		unblockTouch(activity);
		QuadeNiaSDKFacade.jsCleatTimeout();
		Logger.logDebug(logTag, SmartIVRController.class.getSimpleName()
				+ ".destroy()");		
		pageHistory.flushLog();
		destroyed = true;
		if (ivrConfig != null) {
			synchronized (lock) {
				playSoundOrQueue(ivrConfig.end_announce);
				launchAppOrQueue(ivrConfig.end_action);
			}
		}
		if (cacheEnabled) {
			boolean result = clearWebViewCache(mainWebView);
			Logger.logDebug(logTag, String.format("clearCacheOfWebView(WebView) return %b", result));
		}
		preloadWebView.stopLoading();
		preloadWebView.setWebChromeClient(null);
		preloadWebView.setWebViewClient(null);
		activity.unregisterForContextMenu(preloadWebView );
		final ViewGroup preloadWebViewGrandParent = (ViewGroup)preloadWebView.getParent();
		if(preloadWebViewGrandParent!=null){ 
			preloadWebViewGrandParent.removeView(preloadWebView);
		}
		preloadWebView.destroy();
		preloadWebView = null;
		mainWebView.stopLoading();
		mainWebView.setWebChromeClient(null);
		mainWebView.setWebViewClient(null);
		activity.unregisterForContextMenu(mainWebView);
		final ViewGroup mainWebViewParent = (ViewGroup)mainWebView.getParent();
		if(mainWebViewParent !=null){ 
			mainWebViewParent.removeView(mainWebView);
			mainWebView.removeAllViews();
		}
		mainWebView.destroy();
		mainWebView = null;
		
		// The end announcement started above plays to its end; onCompletion releases the player then.
		if(!mainPlayer.isPlaying()) {
			mainPlayer.release();
		}
		if(subPlayer.isPlaying()) {
			subPlayer.stop();
		}
		subPlayer.release();
		if(waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
	}
	/**
	 * Makes the window ignore touches and posts UnblockTouchTask after postDelayMillis (5000 ms).
	 * new Handler() binds to the calling thread's looper, so this must be called on a looper
	 * thread.
	 */
	void blockTouch(final Activity activity) {
		touchBlocked = true;
		addWindowFlags (activity, windowFlags);
		new Handler().postDelayed(new UnblockTouchTask(this), postDelayMillis);
	}
	void unblockTouch(Activity activity) {
		touchBlocked = false;
		clearWindowFlags (activity, windowFlags);
	}
	/**
	 * Only the first start event after resetCounters() is handled; a second start event for the
	 * same load returns at once. It copies the page's button flags and footer flag, then gives its
	 * start message and sound unless suppressAnnounce is set.
	 */
	void onPageStarted(final String url) {
		Logger.logDebug(logTag, String.format("PageStarted(%s): %d", url, pageStartCount));
		pageStartCount++;
		if(pageStartCount > 1){
			return;
		}
		if (activity != null && !activity.isFinishing() && !destroyed) {
			waitDialog.show();
			// The page name is the last path segment, e.g. ".../default/top.html" gives
			// "top.html"; any query string stays part of the name.
			currentPageName = new File(url).getName();
			currentUrl = url;
			pageHistory.addEntry(url);
			String tappedSound = ivrConfig != null ? ivrConfig.touch_sound : "";
			ScreenConfig menu;
			if (menuItems != null) {
				menu = findMenuItem(currentPageName);
				if (menu != null) {
					menuFlags[0] = menu.is_back;
					menuFlags[1] = menu.is_top;
					menuFlags[2] = menu.is_setting;
					menuFlags[3] = menu.is_speaker;
					footerFlag = menu.is_footer;
					// A page's own touch_sound overrides the global touch_sound from the config.
					if (SmartIVRUtils.isNotNullString(menu.touch_sound)) {
						tappedSound = menu.touch_sound;
					}
					if (!suppressAnnounce) {
						synchronized (lock) {
							openMessageOrQueue(menu.start_message);
							playSoundOrQueue(menu.start_sound);
						}
					}
				}
			}
			if (!suppressAnnounce && firstPageShown) {
				playSecondarySound(tappedSound);
			}
			firstPageShown = true;
			pageLoaded = true;
		}
	}
	/**
	 * Drops the head of the queue, which is the load that just ended, and starts the next URL if
	 * there is one.
	 */
	void loadNextQueuedUrl(final String url, final WebView webView) {
		if (activity != null && !activity.isFinishing()) {
			synchronized (urlLock) {
				if (!urlQueue.isEmpty()) {
					urlQueue.removeFirst();
				}
				if (!urlQueue.isEmpty()) {
					preloadWebView.loadUrl(urlQueue.getFirst());
				}
			}
		}
	}
	/**
	 * Every call clears suppressAnnounce. Passing true also restarts the internet timeout clock.
	 */
	void setInternetWaiting(final boolean internetWaiting) {
		this.internetWaiting = internetWaiting;
		if(internetWaiting) {
			internetStartTime = System.currentTimeMillis();
		}
		suppressAnnounce = false;
	}
	/**
	 * http(s) の URL の String 配列を、先読み有効時にプリロード用のキューに追加する。
	 * 
	 * @param urls
	 *            String 配列。
	 */
	public boolean addHttpStringArray(String[] urls) {
		if (!aheadCaching || urls == null) {
			return false;
		} else if (activity == null || activity.isFinishing()){
			return false;
		}
		final boolean needLoad;
		synchronized (urlLock) {
			needLoad = urlQueue.isEmpty();
			for (int i = 0; i < urls.length; i++) {
				urlQueue.add(urls[i]);
			}
		}
		return handler.post(new LoadQueuedUrlTask(needLoad));
	}
	/**
	 * Returns 0 when reading the intercept date throws.
	 */
	long getRecordedTime() {
		long interceptDate = 0L;
		try {
			interceptDate = pageHistory.getInterceptDate();
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		return interceptDate;
	}
	/**
	 * Cancels page-side timeouts through the JavaScript hook, drops soundPlaying, stops the main
	 * sound and pauses the WebView timers. lastActiveTime records when this happened for resume().
	 */
	void pause() {
		Logger.logDebug(logTag, SmartIVRController.class.getSimpleName()
				+ ".pause()");
		
		if( mainWebView instanceof WebView )
			SmartIVRUtils.loadUrl( mainWebView, "javascript:if(typeof jsSmartIVRClearTimeout == \"function\") { jsSmartIVRClearTimeout(); };" ); 
		
		synchronized (lock) {
			if (soundPlaying) {
				soundPlaying = false;
			}
		}
		lastActiveTime = System.currentTimeMillis();
		if (mainPlayer.isPlaying()) {
			mainPlayer.stop();
		}
		Logger.logDebug(logTag, "pauseTimers begin");
		if (mainWebView != null) {
			mainWebView.pauseTimers();
		}
		if (preloadWebView != null) {
			preloadWebView.pauseTimers();
		}
		Logger.logDebug(logTag, "pauseTimers end");
		if (finishOnPause && activity != null) {
			try {
				activity.finish();
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}
		return;
	}
	public boolean isSpeaker() {
		Logger.logDebug(logTag, String.format("isSpeaker() return %b", speakerOn));
		return speakerOn;
	}
	/** destroy() 後は true。 */
	private boolean destroyed;
	/**
	 * If the current page has no prevPages entry, or the time away exceeds its time in seconds,
	 * pending actions are discarded. For example, with time 30, an absence of 31000 ms discards
	 * them, while one of 20000 ms replays them until a sound starts and then reloads currentUrl.
	 * Both paths clear suppressAnnounce through setInternetWaiting(false).
	 */
	void resume() {
		Logger.logDebug(logTag, "resumeTimers begin");
		if (mainWebView != null) {
			mainWebView.resumeTimers();
		}
		if (preloadWebView != null) {
			preloadWebView.resumeTimers();
		}
		Logger.logDebug(logTag, "resumeTimers end");

		synchronized (lock) {
			final PageTimeSetting pageTime;
			if (prevPages == null || (pageTime = prevPages.get(currentPageName)) == null ||
					System.currentTimeMillis() - lastActiveTime > pageTime.time * 1000) {
				pendingActions.clear();
				setInternetWaiting(false);
			} else {
				while (!pendingActions.isEmpty()) {
					final SettingRecord action = pendingActions.remove(0);
					if (action.type == ActionType.ACTION_TYPE_SOUND) {
						playSound(action.tag);
						if (soundPlaying) {
							break;
						}
					} else if (action.type == ActionType.ACTION_TYPE_OPEN_MESSAGE) {
						showMessageDialog(action.tag);
					} else if (action.type == ActionType.ACTION_TYPE_CLOSE_MESSAGE) {
						dismissMessage();
					} else if (action.type == ActionType.ACTION_TYPE_APP) {
						handleUrlScheme(action.tag);
					}
				}
				setInternetWaiting(false);
				mainWebView.loadUrl(currentUrl);
			}
		}
		return;
	}
	/**
	 * When a finish arrives with no counted start and pageEndCount is exactly 1, the start
	 * handling runs first. On KitKat and later, unless this is a back navigation, it then stops
	 * when the last history record does not contain this URL.
	 */
	void onPageFinished(final String url, final WebView webView) {
		if(pageStartCount == 0 && pageEndCount == 1) {
			onPageStarted(url);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !backPressed) {
				String lastRecord = pageHistory.getLastContent();
				if (lastRecord instanceof String) {
					if(lastRecord.indexOf(url) < 0) {
						return;
					}
				} else {
					return;
				}
			}
		}
		String currentPageName;
		if (activity != null && !activity.isFinishing() && !destroyed) {
			if(!pageLoaded) {
				onPageStarted(url);
			}
			pageLoaded = false;
			currentPageName = new File(url).getName();
			pageHistory.addEntry(url);
			// buttonNames[i] is paired with menuFlags[i], so buttonNames must have no more entries
			// than menuFlags (4). A button is given visibilityValues[1] only when both its flag
			// and footerFlag are positive.
			for (int i = 0; i < SmartIvrConfig.buttonNames.length; i++) {
				String script = "javascript:";
				script += "if(document.getElementById(";
				script += SmartIvrConfig.buttonNames[i];
				script += "))";
				script += "document.getElementById(";
				script += SmartIvrConfig.buttonNames[i];
				script += ").style.visibility=";
				script += (menuFlags[i] > 0 && footerFlag > 0) ? SmartIvrConfig.visibilityValues[1]
						: SmartIvrConfig.visibilityValues[0];
				SmartIVRUtils.loadUrl(webView, script);
			}
			// Only local pages are scanned. The script collects absolute http(s) links and passes
			// them, or null when there are none, to SmartIVR.setHttpStringArray.
			if (aheadCaching) {
				if (url.indexOf("http://") != 0
						&& url.indexOf("https://") != 0) {
					SmartIVRUtils.loadUrl(
							webView,
							"javascript:"
									+ "var elems=document.links;var urls=new Array();for"
									+ "(var i = 0 ; i < elems.length ; i++){if(elems[i] "
									+ "&& elems[i].href && ((elems[i].href.toString().ind"
									+ "exOf('http://') == 0)||(elems[i].href.toString().i"
									+ "ndexOf('https://') == 0)))urls.push(elems[i].href."
									+ "toString());};if(urls.length > 0){SmartIVR.setHttpS"
									+ "tringArray(urls);}else{SmartIVR.setHttpStringArray"
									+ "(null);};");
				}
			}
			// The page's end sound, message close and end action run under lock, so they cannot
			// interleave with onCompletion().
			ScreenConfig menu;
			if (menuItems != null) {
				menu = findMenuItem(currentPageName);
				if (menu != null) {
					synchronized (lock) {
						playSoundOrQueue(menu.end_sound);
						closeMessageOrQueue();
						launchAppOrQueue(menu.end_action);
					}
				}
			}
			if (waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			QuadeNiaSDKFacade.jsCleatTimeout();
		}
		// Cleared even when the Activity is finishing or already destroyed.
		internetWaiting = false;
	}
	/**
	 * value must be non-null. Single quotes are backslash-escaped and the result is HTML-escaped
	 * before it is placed in a single-quoted JavaScript argument. The call only happens when a
	 * function with callbackName exists in the page.
	 */
	void callJsCallback(final String callbackName, final String value) {
		final String escapedValue = value.replace("'", "\\'");
		Logger.logDebug(logTag, escapedValue);
		final String htmlEscapedValue = Html.escapeHtml(escapedValue);
		Logger.logDebug(logTag, htmlEscapedValue);
		final StringBuilder sb = new StringBuilder();
		sb.append("javascript:");
		sb.append("if(typeof ");
		sb.append(callbackName);
		sb.append(" == " + '"' + "function" + '"');
		sb.append(") { ");
		sb.append(callbackName);
		sb.append("('" + htmlEscapedValue + "'); };");
		loadJavascript(sb.toString());
		return;
	}
	/** TODO このオブジェクトが持つべきメソッドか否かを判別して調整。 */
	protected String getDeviceModel() {
		final EncryptedDeviceInfo di = new EncryptedDeviceInfo(true);
		return di.getModel();
	}
	/**
	 * Posting through the WebView moves the load onto its thread. After destroy() the field is
	 * null and the script is dropped.
	 */
	void loadJavascript(String url) {
		Logger.logDebug(logTag, url);
		try {
			if (mainWebView != null) {
				mainWebView.post(new LoadUrlTask(this, url));
			}
		} catch (final Exception e) {
			Logger.printStackTrace(e);
		}
	}
	/**
	 * Shows a debug text before calling the page's error function.
	 */
	protected void notifyJsError(final String functionName, final String value) {
		if (activity != null && !activity.isFinishing()) {
			Logger.showText(activity, "jsErrorCallback()");
		}
		callJsCallback(functionName, value);
	}
	public boolean callPhone() {
		return callPhone(false);
	}
	/**
	 * When airplane mode is on, it shows a dialog and returns false without dialing. Otherwise it
	 * records "tel:" plus the number in the history and returns the dialer helper's result. Any
	 * exception gives false.
	 */
	public boolean callPhone(String phoneNumber, boolean hideLog) {
		Context context = null;
		try {
			final String message = (activity instanceof Activity && !activity.isFinishing()
					? activity.getApplicationContext() : context)
					.getString(
							FileResources
									.getStringsResourceId("smartivr_msg_airplane_mode_on"));
			if (Settings.System.getInt(activity.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok,
						new NoOpClickListener(this));
				builder.show();
				return false;
			}
			pageHistory.addEntry("tel:"+phoneNumber);
			waitDialog.setCancelable(false);
			return SmartIVRUtils.callPhone(activity, phoneNumber, hideLog);
		} catch (Exception e) {
			Logger.printStackTrace(e);
			return false;
		}
	}
	/**
	 * Dials interceptNumber, the number read from the settings record in the constructor.
	 */
	public boolean callPhone(boolean hideLog) {
		return callPhone(interceptNumber, hideLog);
	}
	@Deprecated
	public boolean callPhoneWithHistory() {
		return callPhone();
	}
	public boolean callPhoneWithoutHistory() {
		return callPhone(true);
	}
	/**
	 * Always returns true, whatever the previous state was.
	 */
	public boolean changeSpeaker() {
		Logger.logDebug(logTag, String.format("changeSpeaker() %b to %b", speakerOn, !speakerOn));
		speakerOn = !speakerOn;
		resetSpeaker();
		return true;
	}
	/**
	 * For example, dataDir "/d" with the default suffix gives "/d/default".
	 */
	String getDataDirPath() {
		return dataDir + dataDirSuffix;
	}
	/**
	 * Returns null when no menu map has been built or the tag has no entry.
	 */
	protected ScreenConfig findMenuItem(String tag) {
		if (menuItems == null) {
			return null;
		} else {
			return menuItems.get(tag);
		}
	}
	protected void notifyJsSuccess(final String functionName, final String value) {
		if (activity != null && !activity.isFinishing()) {
			Logger.showText(activity, "jsSuccessCallback()");
		}
		callJsCallback(functionName, value);
	}
	
	public void dataCopy2Local() {
		SmartIVRUtils.dataCopy2Local(activity, downloadTag);
	}
	
	/** 電話番号の取得が許可されていれば端末の電話番号を返す。 */
	protected 	String getPhoneNumber() {
		if (!phoneNumberAllowed) {
			return null;
		} else {
			EncryptedDeviceInfo di = new EncryptedDeviceInfo(true);
			return di.getMyNumber();
		}
	}
	/**
	 * Returns whether playback actually started, which is false for an empty name or a failed
	 * load.
	 */
	protected boolean playSoundFile(String fileName) {
		playSound(fileName);
		return soundPlaying;
	}

	/**
	 * loadJson() calls this after each parse, so the startAnnounced flag stops a fallback reload
	 * in postExec() from announcing a second time.
	 */
	void announceStart() {
		if (!startAnnounced) {
			startAnnounced = true;
			if (ivrConfig != null) {
				synchronized (lock) {
					playSoundOrQueue(ivrConfig.start_announce);
				}
			}
			lastActiveTime = System.currentTimeMillis();
		}
	}
	/**
	 * getLastContent() must return non-null here. A URL is added only when it differs from the
	 * last entry, so reloading the same page is not logged twice.
	 */
	protected boolean recordUrlChange(String url) {
		if (pageHistory == null) {
			return false;
		}
		final String lastRecord = pageHistory.getLastContent();
		Logger.showText(activity.getApplicationContext(),
				String.format("lastUrl: %s\ncurrentUrl: %s", lastRecord, url));
		if (!lastRecord.equals(url)) {
			Logger.logDebug(logTag, String.format(
					"recordLog() lastUrl: %s, currentUrl: %s", lastRecord, url));
			pageHistory.addEntry(url);
			return true;
		}
		return false;
	}
	/**
	 * True only while waiting and when more than internetTimeout ms have passed; with 60000 ms, a
	 * wait that started 61 s ago counts as timed out.
	 */
	boolean isInternetTimedOut() {
		if (internetWaiting) {
			Logger.logDebug(
					logTag,
					String.format("internet_timeout: %d, start: %s, current: %s",
							internetTimeout, DateUtils.getDateStringFromLong(internetStartTime),
							DateUtils.getDateStringFromLong(System.currentTimeMillis())));
		}
		return internetWaiting && System.currentTimeMillis() - internetStartTime > internetTimeout;
	}
	// accessors / setters
	public Activity getActivity() {
		return activity;
	}
	/** キャリア名を返す。 */
	public String getCarrierName(){
		EncryptedDeviceInfo di = new EncryptedDeviceInfo(true);
		return di.getCarrier();
	}
	public FrameLayout getRoot() {
		return rootLayout;
	}
	public WebView getWebView() {
		return mainWebView;
	}
	String getResumeUrl() {
		String resumeUrl = TopURL();
		if (resumeUrl.indexOf("http://") != 0
				&& resumeUrl.indexOf("https://") != 0) {
			resumeUrl = "file://" + getDataDirPath() + '/'
					+ TopURL();
		}
		TimedUrl timedUrl;
		if (ivrConfig != null) {
			final ScreenConfig item;
			File file;
			final Gson gson = new Gson();
			FileReader r;
			try {
				r = new FileReader(getDataDirPath() + "/latest");
				try {
					timedUrl = gson.fromJson(r, TimedUrl.class);
				} finally {
					r.close();
				}
				// An empty file reads as null and leaves the top page.
				item = timedUrl == null ? null : findMenuItem(new File(timedUrl.url).getName());
				if (item != null && SmartIVRUtils.getTimestamp() - timedUrl.time <= item.resume_time) {
					resumeUrl = timedUrl.url;
				}
				file = new File(getDataDirPath() + "/latest");
				file.delete();
				Logger.logDebug(logTag, "LoadLog:Suncceeded");
			} catch (FileNotFoundException e) {
				Logger.logDebug(logTag, e.toString());
			} catch (IOException e) {
				Logger.logDebug(logTag, e.toString());
			} catch (JsonParseException e) {
				Logger.logDebug(logTag, e.toString());
			}
		}
		return resumeUrl;
	}
	/**
	 * Saves only local pages whose config has a positive resume_time, together with the current
	 * timestamp. HTML escaping is turned off so characters such as "=" and "&" in the URL are
	 * written as they are.
	 */
	void saveLatest() {
		final ScreenConfig item;
		FileWriter fw;
		if (ivrConfig != null && currentUrl != null
				&& currentUrl.indexOf("http://") != 0
				&& currentUrl.indexOf("https://") != 0
				&& (item = findMenuItem(currentPageName)) != null
				&& item.resume_time > 0) {
			try {
				final TimedUrl timedUrl = new TimedUrl();
				timedUrl.url = currentUrl;
				timedUrl.time = SmartIVRUtils.getTimestamp();
				final GsonBuilder gsonBuilder = new GsonBuilder();
				gsonBuilder.disableHtmlEscaping();
				final String json = gsonBuilder.create().toJson(timedUrl);
				fw = new FileWriter(getDataDirPath()
						+ "/latest");
				try {
					fw.write(json);
				} finally {
					fw.close();
				}
			} catch (IOException e) {
				Logger.logDebug(logTag, e.toString());
			}
		}
	}
	/**
	 * Volume keys change the stream that playback uses and return the helper's result. Every other
	 * key, and any exception, returns false.
	 */
	public boolean keyDown(int keyCode, KeyEvent event) {
		if (activity != null) {
			try {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					final int streamType = !speakerOn ? AudioManager.STREAM_VOICE_CALL
							: AudioManager.STREAM_MUSIC;
					return SmartIVRUtils.raiseVolume(activity, streamType);
				}
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					final int streamType = !speakerOn ? AudioManager.STREAM_VOICE_CALL
							: AudioManager.STREAM_MUSIC;
					return SmartIVRUtils.lowerVolume(activity, streamType);
				}
			} catch (Exception e) {
				Logger.logDebug(logTag, e.toString());
			}
		}
		return false;
	}
	/**
	 * A back press finishes the Activity when the history is empty or the main WebView already
	 * shows the local top page; otherwise it goes back. A failing URL check is ignored and leaves
	 * isTop false. Keys other than back return false.
	 */
	public boolean keyUp(int keyCode, KeyEvent event) {
		if (backPressed) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean isTop = !mainWebView.canGoBack();
			if (isTop
					&& (activity == null || activity.isFinishing())) {
				return true;
			} else {
				try {
					if (!isTop) {
						// ローカルのトップページを表示中なら戻らずに終了する
						String topUrl = TopURL();
						if (topUrl.indexOf("http://") != 0
								&& topUrl.indexOf("https://") != 0) {
							topUrl = "file://" + getDataDirPath()
									+ '/' + TopURL();
							isTop = mainWebView.getUrl().equals(topUrl);
						}
					}
				} catch (Exception e) {
				}
				if (!isTop) {
					backPressed = true;
					mainWebView.goBack();
					return true;
				} else {
					if (activity != null && !activity.isFinishing()) {
						activity.finish();
					}
					return true;
				}
			}
		}
		return false;
	}
	void start() {
		Logger.logDebug(logTag, SmartIVRController.class.getSimpleName()+".start()");
		pageHistory.loadLog();
	}
	/**
	 * The latest page is written before the log, so the next getResumeUrl() can find it.
	 */
	void stop() {
		Logger.logDebug(logTag, SmartIVRController.class.getSimpleName()+".stop()");
		saveLatest();
		pageHistory.saveLog();
	}

	/**
	 * Returns false on any exception, including a missing file, a parse error or a null config.
	 * internet_timeout is given in seconds, e.g. 30 becomes 30000 ms. Only three cache modes are
	 * accepted; any other value falls back to LOAD_DEFAULT.
	 */
	public boolean loadJson(String path) {
		try {
			final WebSettings webSettings = mainWebView.getSettings();
			final FileReader r = new FileReader(path);
			final Gson gson = new Gson();
			try {
				ivrConfig = gson.fromJson(r, SmartIvrConfig.class);
				announceStart();
			} finally {
				r.close();
			}
			Logger.logDebug(logTag,
					"use_internet: " + ivrConfig.use_internet);
			Logger.logDebug(logTag,
					"menu_data size: " + (ivrConfig.menu_data != null ? ivrConfig.menu_data.size() : 0));
			Logger.logDebug(logTag,
					"page_data size: " + (ivrConfig.prev_page != null ? ivrConfig.prev_page.size() : 0));
			try {
				// The map is nulled first, so a failure while building it leaves no menu settings,
				// not stale ones.
				menuItems = null;
				if (ivrConfig.menu_data != null) {
					menuItems = new LinkedHashMap<String, ScreenConfig>();
					ScreenConfig entry;
					for (int i = 0; i < ivrConfig.menu_data.size(); i++) {
						entry = ivrConfig.menu_data.get(i);
						menuItems.put(entry.tag, entry);
					}
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}

			try {
				prevPages = null;
				if (ivrConfig.prev_page != null) {
					prevPages = new LinkedHashMap<String, PageTimeSetting>();
					PageTimeSetting entry;
					for (int i = 0; i < ivrConfig.prev_page.size(); i++) {
						entry = ivrConfig.prev_page.get(i);
						prevPages.put(entry.page, entry);
					}
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
			internetTimeout = (long) ivrConfig.internet_timeout * 1000L;
			webSettings.setAppCacheEnabled(ivrConfig.use_cache > 0);
			switch (ivrConfig.cache_mode) {
			case WebSettings.LOAD_CACHE_ELSE_NETWORK:
				webSettings.setCacheMode(ivrConfig.cache_mode);
				break;
			case WebSettings.LOAD_NO_CACHE:
				webSettings.setCacheMode(ivrConfig.cache_mode);
				break;
			case WebSettings.LOAD_CACHE_ONLY:
				webSettings.setCacheMode(ivrConfig.cache_mode);
				break;
			default:
				webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
				break;
			}
			aheadCaching = ivrConfig.ahead_caching > 0 ? true : false;
			cacheEnabled = ivrConfig.cache_term > 0 ? true : false;
			return true;
		} catch (final Exception e) {
			Logger.logDebug(logTag, e.toString());
		}
		return false;
	}
	/**
	 * Plays the configured timeout announcement and runs the timeout action; nothing happens
	 * before the config is loaded.
	 */
	void onTimeout() {
		Logger.logDebug(logTag, "timeout()");
		if (ivrConfig != null) {
			synchronized (lock) {
				playSoundOrQueue(ivrConfig.timeout_announce);
				launchAppOrQueue(ivrConfig.timeout_action);
			}
		}
	}
	// listeners / callbacks
	@Override
	public void onCompletion(MediaPlayer mp) {
		synchronized (lock) {
			soundPlaying = false;
			while (!pendingActions.isEmpty()) {
				final SettingRecord action = pendingActions.remove(0);
				if (action.type == ActionType.ACTION_TYPE_SOUND) {
					playSound(action.tag);
					if (soundPlaying) {
						break;
					}
				} else if (action.type == ActionType.ACTION_TYPE_OPEN_MESSAGE) {
					showMessageDialog(action.tag);
				} else if (action.type == ActionType.ACTION_TYPE_CLOSE_MESSAGE) {
					dismissMessage();
				} else if (action.type == ActionType.ACTION_TYPE_APP) {
					handleUrlScheme(action.tag);
				}
			}
			if (destroyed && !soundPlaying) {
				mp.release();
			}
		}
	}
	// implementing PostExecCallback
	@Override
	public void postExec(boolean result, int httpCode) {
	    Logger.logDebug(logTag, String.format(
	            "postExec(%b, %d): mCntPostExec: %d, mIsInitTimeOut: %b",
	            result, httpCode, postExecCount, initTimedOut));
	    postExecCount++;
	    if(postExecCount > 1){
	            return;
	    }
	    if(activity != null && !activity.isFinishing() && !destroyed){
			SmartIVRUtils.clearWebViewCache(mainWebView);
		    waitDialog.dismiss();
			if (httpCode != HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
				// ダウンロード済みデータが揃っていればそちらを使う
				final String dirForNewData = dataDir + "/download/" + downloadTag + "/";
				File newAvailable = new File(dirForNewData + "ver");
				if (newAvailable.exists()) {
					newAvailable = new File(dirForNewData + "data.json");
				}
				dataDirSuffix = newAvailable.exists() ? "/download/" + downloadTag : "/default" ;
			} else {
				dataDirSuffix = "/default";
			}
			final String dataDirPath = getDataDirPath() + "/";
			boolean loadJsonResult = loadJson(dataDirPath + "data.json");
			Logger.logDebug(
					logTag,
					String.format(" loadJson(%s) return %b", dataDirPath + "data.json",
							loadJsonResult));
			if (!loadJsonResult && !dataDirSuffix.equals("/default")) {
				dataDirSuffix = "/default";
				final String dataDirPath2 = getDataDirPath() + "/";
				loadJson(dataDirPath2 + "data.json");
			}
			setInternetWaiting(false);
			if( mainWebView instanceof WebView )
				mainWebView.loadUrl( getResumeUrl() );		
		}
	}
	/**
	 * Dials the intercept number with the call log left visible.
	 */
	public boolean pushPhoneButton() {
		return callPhone();
	}
	public void resetSpeaker() {	
		mainPlayer.isPlaying();
	}
	/**
	 * ネットワークが使えればデータのダウンロードを非同期に開始し、
	 * 使えなければ手元のデータで postExec() を呼ぶ。
	 */
	public void setDownloadData() {
		// Both the offline path and a failed async start still go through postExec() with a code
		// other than 408, so previously downloaded data in the download directory can still be
		// used. The version URL is dataUrl + package name + versionPathPrefix + downloadTag.
		if (SmartIVRUtils.checkNetworkEnabled(activity)) {
			waitDialog.show();
			final String packageName = activity.getPackageName();
			final String downloadUrl = SmartIvrConfig.dataUrl + packageName + SmartIvrConfig.versionPathPrefix + downloadTag;
			if (!SmartIVRUtils.downloadAsync(activity, downloadUrl,
					new ResourceVersionChecker(activity, this, dataDir, downloadTag, downloadTimeout),
					downloadTimeout)) {
				postExec(false, 0);
			}
		} else {
			postExec(true, HttpURLConnection.HTTP_OK);
		}
	}
	/**
	 * Returns true only when the value actually changed.
	 */
	public boolean setSpeaker(boolean useSpeaker) {
		boolean changed = false;
		Logger.logDebug(logTag, String.format("setSpeaker() %b to %b", speakerOn, useSpeaker));
		changed = (speakerOn != useSpeaker);
		speakerOn = useSpeaker;
		resetSpeaker();
		return changed;
	}
}
