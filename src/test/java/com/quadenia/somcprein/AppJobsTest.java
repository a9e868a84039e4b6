/*
 * Robolectric tests of the app's user-facing jobs: the splash and licence screens with and without
 * the SDK permissions, the page's JavaScript bridge and WebView clients, blocking of ringing spam
 * numbers, the permissions reminder alarm, and custom-scheme links that enable the app or stop and
 * restart interception. Each test starts its component as Android would, through an Intent, a
 * broadcast or a PendingIntent, and reads the outcome from Robolectric shadows. setUp resets the
 * SDK's statics and the app's cached fields. tearDown lets the SDK's background tasks finish so
 * none of them runs into the next test.
 */
package com.quadenia.somcprein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import com.quadenia.somcprein.permissions.MyAppBroadcastReceiver;
import com.quadenia.somcprein.permissions.PermissionPreferences;
import com.quadenia.somcprein.permissions.RequestPermissionsActivity;

import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.SdkStatics;
import jp.co.quadenia.mobileselectsdk.network.HashUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import vendorstub.VendorServer;

/** The app's jobs 1-6 of JOBS.md, each started the way Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * In the job 1 tests, granting these three decides whether the splash initializes the SDK.
     */
    private static final String[] SDK_PERMISSIONS = {Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
    private static final String MY_NUMBER = "09011112222";

    /** Robolectric's TelecomManager never ends a call; on a device endCall() succeeds with ANSWER_PHONE_CALLS. */
    @Implements(TelecomManager.class)
    public static class EndingTelecomManager extends ShadowTelecomManager {
        @Implementation
        @Override
        public boolean endCall() {
            // Reporting success lets blocking go on to its toast and notification.
            return true;
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Wipes static SDK state from earlier tests, so each test starts with the SDK
        // uninitialized, as job 1 expects.
        SdkStatics.reset();
        // The app caches its SharedPreferences the same way (flags set by an earlier test's activity).
        SdkStatics.set("com.quadenia.somcprein.permissions.PermissionPreferences", "preferences", null);
        // Drops the cached phone-state listener, so the first receiver in a test registers a new
        // one.
        SdkStatics.set("com.quadenia.somcprein.PhoneStateReceiver", "listener", null);
    }

    @After
    public void tearDown() {
        // Runs any SDK task still pending, so its effects land in this test and not the next.
        SdkStatics.finishTasks();
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private static String loadedUrl(LicenseActivity activity) {
        // Reads the address last loaded into webView1, which is the page the licence screen chose
        // to show.
        WebView page = activity.findViewById(R.id.webView1);
        return shadowOf(page).getLastLoadedUrl();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs everything posted for that span, delayed
        // messages included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void job1_splashWithoutPermissionsOpensLicensePage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();

        // Without the SDK permissions the splash goes straight to the licence screen and finishes
        // itself.
        Intent next = nextStarted();
        assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertNull("SDK must not be initialized", QuadeNiaSDKFacade.getApplicationContext());
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, next).setup().get();
        assertEquals("file:///android_asset/description1_html.html", loadedUrl(license));
    }

    @Test
    public void job1_splashWithPermissionsInitializesSdkThenAcceptedPage() {
        grant(SDK_PERMISSIONS);
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        assertNotNull("SDK initialized", QuadeNiaSDKFacade.getApplicationContext());
        Intent next = nextStarted();
        assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
        LicenseActivity first = Robolectric.buildActivity(LicenseActivity.class, next).setup().get();
        assertEquals("file:///android_asset/description1_html.html", loadedUrl(first));

        // Start button with permissions granted records acceptance and reopens the licence screen.
        first.findViewById(R.id.button1).performClick();
        Intent again = nextStarted();
        assertEquals(LicenseActivity.class.getName(), again.getComponent().getClassName());
        LicenseActivity accepted = Robolectric.buildActivity(LicenseActivity.class, again).setup().get();
        assertEquals("file:///android_asset/description2_html.html", loadedUrl(accepted));
        // After acceptance the start button is hidden and the second button, which finishes the
        // screen, is shown.
        assertEquals(View.GONE, accepted.findViewById(R.id.button1).getVisibility());
        assertEquals(View.VISIBLE, accepted.findViewById(R.id.button2).getVisibility());
        accepted.findViewById(R.id.button2).performClick();
        assertTrue(accepted.isFinishing());
    }

    @Test
    public void job1_requestPermissionsWithAllGrantedGoesBackToSplash() {
        grant(SDK_PERMISSIONS);
        // With all five permissions granted, the request screen finishes at once and sends the
        // user back to the splash.
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS);
        Intent fromLicense = new Intent(app, RequestPermissionsActivity.class)
                .putExtra("called", LicenseActivity.class.getName());
        RequestPermissionsActivity request =
                Robolectric.buildActivity(RequestPermissionsActivity.class, fromLicense).setup().get();

        assertTrue(request.isFinishing());
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void job2_pageBridgeSpamListAndQuadeNia() {
        grant(SDK_PERMISSIONS); // READ_CALL_LOG stays denied
        QuadeNiaSDKFacade.initialize(app);
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        WebView page = license.findViewById(R.id.webView1);
        LicenseActivity.JSInterface js =
                (LicenseActivity.JSInterface) shadowOf(page).getJavascriptInterface("JSInterface");
        assertNotNull("window.JSInterface", js);

        // setSpamBlockNumbers replaces the list and addSpamBlockNumber appends to it, which gives
        // the comma-joined text read back below.
        assertTrue(js.setSpamBlockNumbers("0312345678"));
        assertTrue(js.addSpamBlockNumber("0667778888"));
        assertEquals("0312345678,0667778888", js.getSpamBlockNumbers());
        // A denied READ_CALL_LOG opens the permission screen 3 seconds after the call.
        idle(3000);
        Intent next = nextStarted();
        assertNotNull(next);
        assertEquals(RequestPermissionsActivity.class.getName(), next.getComponent().getClassName());

        // Turning the service on and then off is read back through the availability check each
        // time.
        assertTrue(js.useQuadeNia());
        assertTrue(js.isAvailableQuadeNia());
        assertTrue(js.stopQuadeNia());
        assertFalse(js.isAvailableQuadeNia());
    }

    @Test
    public void job2_allowedHostStaysInPageOnlyOverHttps() {
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        WebView page = license.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // A return of false keeps the https page inside the WebView and starts nothing. The same
        // host over http returns true and is handed to an activity intent carrying that address.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://portal.service.example/terms/a.html"));
        assertNull(nextStarted());
        assertTrue(client.shouldOverrideUrlLoading(page, "http://portal.service.example/terms/a.html"));
        assertEquals("http://portal.service.example/terms/a.html", nextStarted().getDataString());
    }

    @Test
    public void job2_jsConfirmOkButtonConfirms() {
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        WebView page = license.findViewById(R.id.webView1);
        // A one-element array lets the anonymous receiver record the result.
        final boolean[] confirmed = {false};
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                confirmed[0] = r.getResult();
            }
        });
        shadowOf(page).getWebChromeClient().onJsConfirm(page, loadedUrl(license), "Delete?", result);
        // Lets any work posted by onJsConfirm run before the dialog is looked up.
        idle(0);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button reads OK and the negative one No, both taken from the platform's
        // strings.
        assertEquals(app.getString(android.R.string.ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(android.R.string.no),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(confirmed[0]);
    }

    @Test
    @Config(shadows = EndingTelecomManager.class)
    public void job3_ringingSpamNumberIsBlockedWithToastAndNotification() {
        grant(SDK_PERMISSIONS);
        grant(Manifest.permission.ANSWER_PHONE_CALLS);
        // The phone-state receiver checks the ringing number against this stored list.
        PermissionPreferences.setSpamBlockNumbers(app, "0312345678,0667778888");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // An unlisted number: nothing.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "0399999999");
        // Each broadcast gets a new receiver, as the system creates one for each delivery to a
        // manifest receiver.
        new PhoneStateReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle(0);
        assertEquals(0, shadowOf(nm).size());
        // A number that is not on the list gives no toast and no notification.
        assertNull(ShadowToast.getLatestToast());

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "0312345678");
        new PhoneStateReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle(0);
        assertEquals(app.getString(R.string.toast_message_spam_blocked), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification title shows the number hyphenated: 0312345678 appears as 03-1234-5678.
        assertTrue(String.valueOf(shadowOf(n).getContentTitle()).contains("03-1234-5678"));
        // One ring, one block: the first broadcast's listener was not registered again.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void job4_permissionsTimerWithoutPermissionsPostsReminderOpeningRequestPermissions() throws Exception {
        // The first day after install is a quiet period; this alarm fires after it.
        PermissionPreferences.setInitialNonNotificationPeriod(app, System.currentTimeMillis() - 1000);
        // Fires the reminder the way the alarm would, by sending its PendingIntent.
        MyAppBroadcastReceiver.getPermissionsPendingIntent(app).send();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The reminder is posted once the SDK's settings check reports back (it fails offline).
        SdkStatics.waitFor(100, () -> shadowOf(nm).size() > 0);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals(app.getString(R.string.notification_title_convenience_of_phone),
                String.valueOf(shadowOf(n).getContentTitle()));
        // Tapping the reminder opens the permission request screen.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RequestPermissionsActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void job5_browsableDeepLinkEnablesAndStartsSplash() {
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("quadenia://com.quadenia.somcprein/browsable_x"));
        // The manifest routes this path to BrowsableActivity alone.
        assertEquals(BrowsableActivity.class.getName(), onlyActivityFor(view));
        BrowsableActivity browsable = Robolectric.buildActivity(BrowsableActivity.class, view).setup().get();
        idle(100); // the splash check runs 100 ms after the component is enabled

        // The link enables the app before the splash is started.
        assertTrue(QuadeNiaSDKFacade.isAppEnabled(app));
        Intent next = nextStarted();
        assertNotNull(next);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(browsable.isFinishing());
    }

    @Test
    public void job5_browsableLinkWithoutPathOrHostFinishes() {
        // One link has a host but no path, the other a path but no host, and each one ends the
        // activity at once.
        for (String link : new String[] {"quadenia://com.quadenia.somcprein", "quadenia:/browsable_x"}) {
            BrowsableActivity browsable = Robolectric.buildActivity(BrowsableActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
            assertTrue(link, browsable.isFinishing());
        }
    }

    @Test
    public void job6_customSchemeInterceptStopStopsThatNumber() throws Exception {
        String dnis = "0120333444";
        acceptWithSettings(dnis);
        // Before the link is opened, the number is still intercepted.
        assertFalse(QuadeNiaSDKFacade.checkStopIntercept(dnis));

        // The link carries sha256(sha256(own number) + dnis).
        String cipher = HashUtils.encrypt(HashUtils.encrypt(MY_NUMBER) + dnis);
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("quadenia://com.quadenia.somcprein/intercept_stop/" + cipher));
        // intercept_stop links are routed to SplashActivity, which carries out the stop itself.
        assertEquals(SplashActivity.class.getName(), onlyActivityFor(view));
        Robolectric.buildActivity(SplashActivity.class, view).setup();

        // The matching hash marks this number as stopped.
        assertTrue(QuadeNiaSDKFacade.checkStopIntercept(dnis));
    }

    @Test
    public void job6_stopAllAndRestartAllAreLoggedOnlyOnChange() throws Exception {
        // An empty temporary folder is enough here, since the test only checks the log requests
        // the server receives.
        VendorServer server = new VendorServer(Files.createTempDirectory("vendor").toFile());
        server.start();
        try {
            acceptWithSettings("0120333444");
            // Interception is registered before any link is opened.
            assertTrue(QuadeNiaSDKFacade.getRegisteredNCI());
            // The "all" links carry sha256(sha256(own number) twice).
            String own = HashUtils.encrypt(MY_NUMBER);
            String cipher = HashUtils.encrypt(own + own);

            openLink("intercept_stop_all/" + cipher);
            // Waits for the one stop record, then checks that the count stays at one.
            awaitAllRecords(server, "/log/intercept_stop/", 1);
            assertFalse(QuadeNiaSDKFacade.getRegisteredNCI());
            openLink("intercept_stop_all/" + cipher); // no change of state: no record
            openLink("intercept_restart_all/" + cipher);
            awaitAllRecords(server, "/log/intercept_restart/", 1);
            assertTrue(QuadeNiaSDKFacade.getRegisteredNCI());
            // The repeated stop added no record.
            assertEquals(1, allRecords(server, "/log/intercept_stop/"));
        } finally {
            server.stop();
        }
    }

    /** Settings with one number, the SDK's permissions and the licence accepted, as after job 1. */
    private void acceptWithSettings(String dnis) throws Exception {
        try (FileOutputStream out = app.openFileOutput("MSSettings.json", Context.MODE_PRIVATE)) {
            // One setting with id 1 whose action dials the same number.
            out.write(("{\"version\":\"20240101000000\",\"application_id\":\"app1\",\"settings\":"
                    + "[{\"id\":\"1\",\"dnis\":\"" + dnis + "\",\"action\":\"tel:" + dnis + "\"}]}").getBytes());
        }
        grant(SDK_PERMISSIONS);
        // Gives the device the own number that the link hashes are built from.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(MY_NUMBER);
        // Sets the SDK context directly instead of running initialize.
        QuadeNiaSDKFacade.setApplicationContext(app);
        // Marks the licence as accepted, as the start button does in job 1.
        LicenseActivity.setPermissionAccepted(true);
    }

    private void openLink(String path) {
        // Each link goes through a new SplashActivity started with a view intent on the app's
        // scheme.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("quadenia://com.quadenia.somcprein/" + path))).setup();
    }

    /** The one activity the package manager resolves a link to (a second match would open a chooser). */
    private String onlyActivityFor(Intent view) {
        // Flags 0 asks for every matching activity, whether or not it is in the default category.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, found.size());
        return found.get(0).activityInfo.name;
    }

    /** Stop/restart records for all numbers that the vendor server stand-in received on a log path. */
    private static int allRecords(VendorServer server, String path) {
        int count = 0;
        for (String body : server.received(path)) {
            // URL-decodes each body and counts the "dnis":"all" markers. With limit -1 trailing
            // empty strings are kept, so a body holding the marker twice, even at its end, splits
            // into 3 pieces and adds 2.
            count += URLDecoder.decode(body, StandardCharsets.UTF_8).split("\"dnis\":\"all\"", -1).length - 1;
        }
        return count;
    }

    private static void awaitAllRecords(VendorServer server, String path, int expected) {
        // Polls until at least the expected number of records has arrived.
        SdkStatics.waitFor(100, () -> allRecords(server, path) >= expected);
        // A second record would come from a task still running: let them all end first.
        SdkStatics.finishTasks();
        // The check is for equality, not at least, so a late second record from a task that has
        // now finished fails the test.
        assertEquals(expected, allRecords(server, path));
    }
}
