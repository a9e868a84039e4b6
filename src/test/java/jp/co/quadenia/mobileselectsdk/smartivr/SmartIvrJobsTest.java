/*
 * Robolectric tests drive the SmartIVR flow that begins with SmartIVRManager.CallSmartIVR and an
 * intercept record. They cover the consent screen leading to a browser, a tel action placing a
 * call through NCI, the visual IVR page with its SmartIVR JavaScript bridge, page timeouts, the
 * end announcement, damaged saved files, retry alarms and zip unpacking. setUp resets the SDK
 * statics, takes the device offline, grants the call permissions, sets the facade context and
 * initializes NCI, then builds a plain host activity. Tests pick up the intents that the host or
 * the application started and build the target activities from them. tearDown waits for every
 * background task to finish.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.ixnotec.nci.NciApi;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.SdkStatics;
import jp.co.quadenia.mobileselectsdk.bridge.InterceptRecord;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 9 of JOBS.md: SmartIVRManager.CallSmartIVR with an intercept settings record, as Intercept calls it. */
@RunWith(RobolectricTestRunner.class)
public class SmartIvrJobsTest {
    /**
     * Consent is stored per number, so checkLicense is queried with this value.
     */
    private static final String DNIS = "0120333444";

    private Application app;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Comes first, so the serial executor is in place and no context from another test
        // remains.
        SdkStatics.reset();
        // Offline: log uploads give up at once, and SmartIVRActivity shows its local pages without a download.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The same call permissions the SDK tests grant before the SDK will intercept.
        shadowOf(app).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        QuadeNiaSDKFacade.setApplicationContext(app);
        // NCI is initialized when its receiver starts Intercept, which calls CallSmartIVR.
        NciApi.initialize(app);
        // CallSmartIVR starts its screens from this activity; tests read its started-activity
        // queue.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        SdkStatics.finishTasks();
    }

    private static void idle() {
        // Moves the main looper clock by 100 ms, running posted messages and short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A settings record as the intercept table hands it to Intercept. */
    private static InterceptRecord record(String action, String permit) throws Exception {
        // In these tests, permit "1" puts the consent screen before the action and "0" skips it.
        return new InterceptRecord(new JSONObject()
                .put("id", "77").put("application_id", "app1").put("dnis", DNIS)
                .put("action", action).put("permit", permit)
                .put("permitMessage", "Call guide for " + DNIS));
    }

    @Test
    public void job9_consentScreenThenHttpActionOpensBrowser() throws Exception {
        String page = "https://info.sdkvendor.example/campaign/index.html";
        // With permit "1" and no stored consent, the http action waits behind the licence screen.
        SmartIVRManager.CallSmartIVR(host, record(page, "1"));

        Intent consent = shadowOf(host).getNextStartedActivity();
        assertNotNull(consent);
        assertEquals(SmartIVRLicenseActivity.class.getName(), consent.getComponent().getClassName());
        // Consent for DNIS is stored only once the positive button is pressed.
        assertFalse(SmartIVRManager.checkLicense(app, DNIS));

        SmartIVRLicenseActivity license =
                Robolectric.buildActivity(SmartIVRLicenseActivity.class, consent).setup().get();
        // The button's id is resolved by resource name through SmartIVRUtils.
        license.findViewById(SmartIVRUtils.getViewResourceId(license, "smartivrActLicenseButtonPositive"))
                .performClick();

        assertTrue("consent recorded for the number", SmartIVRManager.checkLicense(app, DNIS));
        assertTrue(license.isFinishing());
        // The browser intent is started by the licence activity, not the host, and carries the
        // record's action as its data.
        Intent browser = shadowOf(license).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(page), browser.getData());
    }

    @Test
    public void job9_telActionPlacesCallThroughNci() throws Exception {
        String target = "0120999888";

        SmartIVRManager.CallSmartIVR(host, record("tel:" + target, "0"));
        idle(); // NCI's DO_NOT_INTERCEPT ordered broadcast ends by starting the call

        // The call comes from the application context, so it is read from the app's queue, not the
        // host's.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertNotNull("call placed", call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + target, call.getDataString());
        // No consent needed: the first call records the "not permitted" marker.
        assertTrue(SmartIVRManager.checkLicense(app, DNIS + "_not_permit"));
    }

    @Test
    public void job9_visualIvrShowsBundledDefaultPageWithSmartIvrBridge() throws Exception {
        // The action "ivr" opens SmartIVRActivity with the default page bundled in the package.
        SmartIVRManager.CallSmartIVR(host, record("ivr", "0"));

        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SmartIVRActivity.class.getName(), started.getComponent().getClassName());
        // CallSmartIVR has already unpacked the page into files/default, before any activity is
        // built.
        File index = new File(app.getFilesDir(), "default/index.html");
        assertTrue("default.zip unpacked from the apk", index.isFile());

        SmartIVRActivity ivr = Robolectric.buildActivity(SmartIVRActivity.class, started).setup().get();
        // Lets the activity's posted page load run before the WebView is inspected.
        idle();
        // Searches the whole view tree, since the bridge page sits inside the activity's layout.
        WebView page = findBridgePage(ivr.getWindow().getDecorView());
        assertNotNull("a page with window.SmartIVR", page);
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(page).getLastLoadedUrl());
        assertFalse("file pages keep to their own origin", page.getSettings().getAllowUniversalAccessFromFileURLs());

        SmartIVRJsInterface bridge = (SmartIVRJsInterface) shadowOf(page).getJavascriptInterface("SmartIVR");
        // finishApplication answers true and puts the activity into finishing.
        assertTrue(bridge.finishApplication());
        assertTrue(ivr.isFinishing());
    }

    @Test
    public void job9_pageSetTimeoutCountsSeconds() throws Exception {
        SmartIVRManager.CallSmartIVR(host, record("ivr", "0"));
        SmartIVRActivity ivr = Robolectric.buildActivity(SmartIVRActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        idle();
        WebView page = findBridgePage(ivr.getWindow().getDecorView());
        SmartIVRJsInterface bridge = (SmartIVRJsInterface) shadowOf(page).getJavascriptInterface("SmartIVR");

        // With setTimeout(2, 1) the activity is still open after one second of looper time and
        // finishing after the second.
        assertTrue(bridge.setTimeout(2, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ivr.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ivr.isFinishing());
    }

    @Test
    public void job9_pauseWithoutSoundThenEndAnnouncementPlaysOut() throws Exception {
        SmartIVRManager.CallSmartIVR(host, record("ivr", "0"));
        File config = new File(app.getFilesDir(), "default/data.json");
        // Adds end_announce to the unpacked data.json, giving the activity an end sound; end.wav
        // is one byte, and its length comes from the media info provider.
        Files.write(config.toPath(), new JSONObject(new String(Files.readAllBytes(config.toPath())))
                .put("end_announce", "end.wav").toString().getBytes());
        Files.write(new File(config.getParentFile(), "end.wav").toPath(), new byte[1]);
        // Every media source reports a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each player's shadow in creation order; the first one is treated as the main
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // throws as a device does
            players.add(shadow);
        });
        ActivityController<SmartIVRActivity> ivr = Robolectric.buildActivity(SmartIVRActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        idle();

        // Tearing down the activity leaves the end announcement STARTED; it ends only when its
        // 1000 ms have passed.
        ivr.pause().stop().destroy();
        ShadowMediaPlayer main = players.get(0);
        assertEquals("end announcement still playing", ShadowMediaPlayer.State.STARTED, main.getState());
        // One second of looper time covers the 1000 ms duration, after which the player reaches
        // END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("released once played", ShadowMediaPlayer.State.END, main.getState());
    }

    @Test
    public void job9_emptyOrBrokenSavedFilesAreSkipped() throws Exception {
        SmartIVRManager.CallSmartIVR(host, record("ivr", "0"));
        Intent started = shadowOf(host).getNextStartedActivity();
        File log = new File(app.getFilesDir(), SmartIvrConfig.operationLogJson);
        File latest = new File(app.getFilesDir(), "default/latest");
        // An empty file and truncated JSON are each tried; in both cases the default page loads
        // and the operation log is deleted.
        for (String saved : new String[] {"", "{\"log_data\":["}) {
            Files.write(log.toPath(), saved.getBytes());
            Files.write(latest.toPath(), saved.getBytes());
            // A fresh activity per case, built from the same start intent.
            SmartIVRActivity ivr = Robolectric.buildActivity(SmartIVRActivity.class, started).setup().get();
            assertEquals("file://" + app.getFilesDir() + "/default/index.html",
                    shadowOf(findBridgePage(ivr.getWindow().getDecorView())).getLastLoadedUrl());
            assertFalse(log.exists());
        }
        // The SDK's log sending reads the same file.
        Files.write(log.toPath(), "{\"log_data\":[".getBytes());
        // Back online, so SendLog reads the broken file instead of giving up at once, and that
        // file is deleted.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        SmartIVRManager.SendLog(app, "77");
        assertFalse(log.exists());
    }

    @Test
    public void job9_retryAlarmCarriesTheLatestFailedResource() {
        // Two failures for different ids on the same number; the alarm read back must carry the
        // second id.
        SmartIVRManager.UpdateResource(app, DNIS, "1", 300);
        SmartIVRManager.UpdateResource(app, DNIS, "2", 300);

        PendingIntent retry = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation;
        assertEquals("2", shadowOf(retry).getSavedIntent().getStringExtra("id"));
        // Android 12 refuses a PendingIntent made without a mutability flag.
        assertTrue(shadowOf(retry).isImmutable());
    }

    @Test
    public void job9_resourceZipWithFolderEntriesUnpacks() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            // A data-less folder entry comes before the file it holds, and logo.png must still
            // unpack as a regular file.
            zip.putNextEntry(new ZipEntry("img/"));
            zip.putNextEntry(new ZipEntry("img/logo.png"));
            // One byte of content is enough to make logo.png a regular file.
            zip.write(1);
        }
        File dir = new File(app.getFilesDir(), "download/_1");
        // Unpacks the zip stream into download/_1 under the files directory.
        SmartIVRUtils.copy2Local(new ByteArrayInputStream(zipped.toByteArray()), dir.getPath());
        assertTrue(new File(dir, "img/logo.png").isFile());
    }

    private static WebView findBridgePage(View view) {
        // Only a WebView carrying the SmartIVR interface matches; any other WebView is passed
        // over.
        if (view instanceof WebView && shadowOf((WebView) view).getJavascriptInterface("SmartIVR") != null) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first over the children in order, so the first match found is returned.
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findBridgePage(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when no page in the tree has the bridge, which the tests assert against.
        return null;
    }
}
