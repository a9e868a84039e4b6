/*
 * Shows a local HTML page in a WebView: the page to accept before setup, or a second page once the
 * accepted flag is set and the SDK reports its permissions granted. The WebViewClient checks each
 * navigation: any URL other than the current page needs a network connection and must match the
 * https allow-list, or else it goes to an outside app. Page scripts reach the saved spam-number
 * list and the SDK registration calls through JSInterface, and saving numbers can start the
 * runtime-permission flow. The start button records acceptance and relaunches this activity so the
 * second page loads, and onDestroy tears the WebView down.
 */
package com.quadenia.somcprein;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quadenia.somcprein.dialog.ConfirmDialogFragment;
import com.quadenia.somcprein.dialog.SimpleAlertDialogFragment;
import com.quadenia.somcprein.permissions.PermissionPreferences;
import com.quadenia.somcprein.permissions.PrePermissionDialog;
import com.quadenia.somcprein.permissions.RequestPermissionsActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.HttpTransport;
import jp.co.quadenia.mobileselectsdk.network.Logger;

public class LicenseActivity extends android.support.v7.app.AppCompatActivity {
	final static private String logTag = LicenseActivity.class.getSimpleName();

	/**
	 * Page shown until the user has accepted and the SDK reports permissions granted.
	 */
	private static final String licenseUrl = "file:///android_asset/description1_html.html";
	private WebView webView = null;
	private ProgressBar progressBar = null;
	/**
	 * Set by onReceivedError and read, then cleared, in onPageFinished, so the network-error
	 * dialog appears once the failed load has ended.
	 */
	private boolean hasPendingError = false;
	/**
	 * The script confirm() still waiting for a dialog button; it is nulled once answered so it is
	 * settled only once, and onDestroy cancels it so the script is not left blocked.
	 */
	private JsResult pendingJsResult = null;

	private static final String acceptedLicenseUrl = "file:///android_asset/description2_html.html";
	/**
	 * Chosen once in onCreate; it is the one URL that isAllowedUrl lets through without the
	 * network or allow-list checks.
	 */
	private String currentUrl;

	/**
	 * Writes the flag under the same key that isPermissionAccepted reads, so the two keys must
	 * stay equal.
	 */
	public static void setPermissionAccepted(boolean accepted) {
		QuadeNiaSDKFacade.setAppPermission(
				"mykey.permission.accepted", accepted);
	}

	public static boolean isPermissionAccepted() {
		return QuadeNiaSDKFacade
				.getAppPermission("mykey.permission.accepted");
	}

	public static boolean isNetworkEnabled(Context context) {
		return HttpTransport.checkNetworkEnabled(context);
	}

	/**
	 * Each entry is a host, optionally followed by a path prefix that starts at its first slash.
	 * Debug builds add two entries with no path, which match every path on those hosts.
	 */
	private static final String[] allowedHosts;
	static {
		List<String> list = new ArrayList<String>();
		list.add("portal.service.example/terms/");
		list.add("help.service.example/terms/");
		if (Logger.DEBUG) {
			list.add("staging.service.example");
			list.add("dev.service.example");
		}
		allowedHosts = list.toArray(new String[0]);
	}

	/**
	 * Accepts only https URLs whose host equals an allowedHosts entry, ignoring case, and whose
	 * path starts with that entry's path part. A URL with no host, such as a file URL, is rejected
	 * here.
	 */
	private boolean isAllowedExternalUrl(String url) {
		Logger.logDebug(logTag, String.format("isAllowExternalUrl(%s)", url));

		Uri uri = Uri.parse(url);
		String urlHost = uri.getHost();
		if (urlHost == null || !"https".equalsIgnoreCase(uri.getScheme())) {
			return false;
		}
		String urlPath = uri.getPath();
		if (urlPath == null) {
			urlPath = "";
		}
		if (uri.getPathSegments().contains("..")) {
			return false;
		}

		for (String host : allowedHosts) {
			Logger.logDebug(logTag, String.format("allow external link: %s", host));

			int slash = host.indexOf('/');
			String allowedHost = slash >= 0 ? host.substring(0, slash) : host;
			String allowedPath = slash >= 0 ? host.substring(slash) : "";

			if (urlHost.equalsIgnoreCase(allowedHost) && urlPath.startsWith(allowedPath)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Bridge that page scripts call under the name "JSInterface"; the spam list it reads and
	 * writes is a comma-separated string of numbers, as addSpamBlockNumber builds it.
	 */
	public static class JSInterface {
		public static final String INTERFACE_NAME = JSInterface.class
				.getSimpleName();

		LicenseActivity mParent = null;
		Context mAppContext = null;

		JSInterface(LicenseActivity activity) {
			mParent = activity;
			mAppContext = activity.getApplicationContext();
		}

		@JavascriptInterface
		public boolean setSpamBlockNumbers(String numbers) {
			try {
				if (numbers instanceof String && numbers.length() > 0) {
					boolean deny = true;
					String[] permissions = { Manifest.permission.READ_CALL_LOG,
							Manifest.permission.ANSWER_PHONE_CALLS };
					for (String permission : permissions) {
						deny = QuadeNiaSDKFacade.isDeniedPermission(
								mAppContext, permission);

						Logger.logDebug(getClass().getSimpleName(), String
								.format("%s is denied return : %b", permission,
										deny));

						if (deny) {
							break;
						}
					}

					if (deny) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mParent.startPermissionActivity();
							}
						}, 3 * 1000);
					}
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}

			try {
				boolean result = PermissionPreferences.setSpamBlockNumbers(
						mAppContext, numbers);
				Logger.logDebug(
						getClass().getSimpleName(),
						String.format("setSpamBlockNumbers(%s) return : %b",
								numbers, result));
				return result;
			} catch (Exception e) {
				Logger.printStackTrace(e);

				Logger.logDebug(
						JSInterface.class.getSimpleName(),
						String.format("setSpamBlockNumbers(%s) return : %s",
								numbers, "error"));
			}

			return false;
		}

		@JavascriptInterface
		public String getSpamBlockNumbers() {
			try {
				String numbers = PermissionPreferences
						.getSpamBlockNumbers(mAppContext);

				Logger.logDebug(getClass().getSimpleName(),
						"getSpamNumbers() return : " + numbers);
				return numbers;
			} catch (Exception e) {
				Logger.printStackTrace(e);

				Logger.logDebug(JSInterface.class.getSimpleName(),
						"getSpamNumbers() return : " + "error");
			}
			return "";
		}

		@JavascriptInterface
		public boolean addSpamBlockNumber(String number) {
			if (number instanceof String && number.length() > 0) {
				String numbers = getSpamBlockNumbers();

				if (numbers instanceof String && numbers.length() > 0) {
					numbers += "," + number;
				}
				else {
					numbers = number;
				}

				return setSpamBlockNumbers(numbers);
			}

			return false;
		}

		/**
		 * This and the next two methods pass the SDK's registration results straight to the
		 * script.
		 */
		@JavascriptInterface
		public boolean useQuadeNia() {
			return QuadeNiaSDKFacade.registerNCI();
		}

		@JavascriptInterface
		public boolean stopQuadeNia() {
			return QuadeNiaSDKFacade.unregisterNCI();
		}

		@JavascriptInterface
		public boolean isAvailableQuadeNia() {
			return QuadeNiaSDKFacade.getRegisteredNCI();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug(logTag, "onCreate()!!!");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_license_webview);

		// The same accepted-and-granted test is repeated for the start button, close button and
		// pointer image, so page and buttons agree. Example: accepted but permissions since
		// revoked gives the first page with the start button showing.
		currentUrl = isPermissionAccepted() && QuadeNiaSDKFacade.isGrantedPermissions(getApplicationContext())
				? acceptedLicenseUrl : licenseUrl;

		webView = findViewById(R.id.webView1);
		webView.setWebViewClient(new WebViewClient() {
			// True lets the WebView load the URL; false means it was handled here. The network
			// check runs first, so with no connection an outside link shows the error dialog
			// instead of opening in another app.
			boolean isAllowedUrl(Uri uriWeb) {
				String url = uriWeb.toString();

				if (!(url.equals(currentUrl) || isNetworkEnabled(getApplicationContext()))) {
					Bundle args = new Bundle();
					args.putString("message",
							getString(R.string.message_dialog_network_error));

					MessageDialogFragment f = new MessageDialogFragment();
					f.setArguments(args);
					f.show(getSupportFragmentManager(), "alert_dialog_fragment");

					return false;
				}

				// Links not on the allow-list are handed to whatever app handles ACTION_VIEW for
				// that URI.
				if (!(url.equals(currentUrl) || isAllowedExternalUrl(url))) {
					Intent i = new Intent(Intent.ACTION_VIEW, uriWeb);
					startActivity(i);
					return false;
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Logger.logDebug(logTag,
						String.format("onPageFinished(url:%s)", url));

				super.onPageFinished(view, url);

				// Hides the spinner that onPageStarted showed.
				progressBar.setVisibility(View.GONE);

				// A load that failed steps back in history and then shows the network-error
				// dialog.
				if (hasPendingError) {
					if (view.canGoBack()) {
						view.goBack();
					}

					Bundle args = new Bundle();
					args.putString("message",
							getString(R.string.message_dialog_network_error));

					MessageDialogFragment f = new MessageDialogFragment();
					f.setArguments(args);
					f.show(getSupportFragmentManager(), "alert_dialog_fragment");
				}
				// Cleared on every finish so the next load starts without a stale error.
				hasPendingError = false;

				// A listener returning false lets the WebView handle touches again after the one
				// installed in onPageStarted.
				view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logger.logDebug(logTag,
						String.format("onPageStarted(url:%s)", url));

				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);

				// Returning true swallows every touch while a page is loading.
				view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Logger.logDebug(
						logTag,
						String.format(
								"onReceivedError(errorCode:%d, description:%s, failingUrl:%s)",
								errorCode, description, failingUrl));

				// The dialog is deferred: onPageFinished shows it once the failing load ends.
				hasPendingError = true;

				if (view.canGoBack()) {
					view.goBack();
				}
			}

			// Used on API 24 and up; returning true cancels the WebView's own load. Both overloads
			// decide through isAllowedUrl.
			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					WebResourceRequest request) {
				if (!isAllowedUrl(request.getUrl())) {
					return true;
				}
				return super.shouldOverrideUrlLoading(view, request);
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.logDebug(logTag,
						String.format("shouldOverrideUrlLoading(url:%s)", url));

				if (!isAllowedUrl(Uri.parse(url))) {
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		// disable long click
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		// JavaScript must be on for the page to call JSInterface.
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		isNetworkEnabled(getApplicationContext());
		webView.loadUrl(currentUrl);

		// progressBar is assigned only here, and every page callback uses it.
		progressBar = findViewById(R.id.progressBar1);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				if (isFinishing()) {
					return true;
				}

				Bundle args = new Bundle();
				args.putString("message", message);

				SimpleAlertDialogFragment f = new SimpleAlertDialogFragment();
				f.setCancelable(false);
				f.setArguments(args);
				f.show(getSupportFragmentManager(), "js_alert_dialog_fragment");

				// Confirmed at once, so the script continues without waiting for OK; the dialog
				// only informs.
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				if (isFinishing()) {
					return true;
				}

				// Only one confirm is held at a time; a second one replaces this field. One button
				// cancels the script's confirm and the other confirms it.
				pendingJsResult = result;

				ConfirmDialogFragment f = ConfirmDialogFragment.newInstance(
						null, message, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (pendingJsResult != null) {
									pendingJsResult.cancel();
									pendingJsResult = null;
								}
							}
						}, null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (pendingJsResult != null) {
									pendingJsResult.confirm();
									pendingJsResult = null;
								}
							}
						});

				f.show(getSupportFragmentManager(), "js_confirm_dialog_fragment");

				return true;
			}
		});
		webView.addJavascriptInterface(new JSInterface(this),
				JSInterface.INTERFACE_NAME);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);

		final ImageButton startButton = findViewById(R.id.button1);
		// Once accepted and granted the start button is hidden, as there is nothing left to
		// accept.
		if (isPermissionAccepted() && QuadeNiaSDKFacade.isGrantedPermissions(getApplicationContext())) {
			startButton.setVisibility(View.GONE);
		}
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With permissions granted, acceptance is recorded and this activity is relaunched
				// so the new instance picks the second page; otherwise the pre-permission dialog
				// asks first.
				if (QuadeNiaSDKFacade.isGrantedPermissions(getApplicationContext())) {
					setPermissionAccepted(true);

					if (!isFinishing()) {
						Intent intent = new Intent(getApplicationContext(), LicenseActivity.class);
						startActivity(intent);
					}
					finish();
				} else {
					// request permission
					requestPermissions();
				}
			}
		});

		final ImageButton closeButton = findViewById(R.id.button2);
		if (isPermissionAccepted() && QuadeNiaSDKFacade.isGrantedPermissions(getApplicationContext())) {
			closeButton.setVisibility(View.VISIBLE);
		}
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final ImageView imgView = findViewById(R.id.imageView2);
		// The pointer image is animated only while acceptance is still pending.
		if (isPermissionAccepted() && QuadeNiaSDKFacade.isGrantedPermissions(getApplicationContext())) {
			imgView.setVisibility(View.GONE);
		} else {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.ms_anim_mark_here);
			imgView.setAnimation(animation);
		}
	}

	void requestPermissions() {
		PrePermissionDialog.show(this);
	}


	/**
	 * Starts the permission screen only when RequestPermissionsActivity reports some permission
	 * still needed, passing this class name as "called" and the list as "add_permissions". It
	 * starts from the application context, which needs FLAG_ACTIVITY_NEW_TASK; exceptions are
	 * logged.
	 */
	void startPermissionActivity() {
		try {
			Context appContext = getApplicationContext();

			List<String> permissions = RequestPermissionsActivity.getRequiredPermissions(appContext);

			if (permissions.size() > 0) {
				Intent intent = new Intent(appContext, RequestPermissionsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("called", getClass().getName());
				intent.putExtra("add_permissions",
						permissions.toArray(new String[0]));
				appContext.startActivity(intent);
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
	}

	@Override
	protected void onDestroy() {
		Logger.logDebug(logTag, "onDestroy()!!!");

		super.onDestroy();

		// Cancelling the pending confirm keeps the page script from waiting on a dialog that is
		// gone.
		if (pendingJsResult != null) {
			pendingJsResult.cancel();
			pendingJsResult = null;
		}

		// Stops loading and detaches both clients before destroy so no callback reaches this
		// finished activity; nulling the field makes the lifecycle and key handlers below skip it.
		if (webView instanceof WebView) {
			webView.stopLoading();
			webView.clearCache(true);
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; only when there is none does the default
        // handling run and close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back ← button
            if (webView instanceof WebView && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause () {
        Logger.logDebug(logTag, "onPause()!!!");

        super.onPause();

        if (webView instanceof WebView) {
            // pauseTimers pauses timers for every WebView in the process; onResume resumes them.
            webView.pauseTimers();
        }
    }

    @Override
    protected void onResume () {
        Logger.logDebug(logTag, "onResume()!!!");

        super.onResume();

        if (webView instanceof WebView) {
            webView.resumeTimers();
        }
    }
}
