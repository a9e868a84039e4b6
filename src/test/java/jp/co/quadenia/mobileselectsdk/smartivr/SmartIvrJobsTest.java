package jp.co.quadenia.mobileselectsdk.smartivr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import com.ixnotec.nci.NciApi;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.SdkStatics;
import jp.co.quadenia.mobileselectsdk.bridge.InterceptRecord;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 9 of JOBS.md: SmartIVRManager.CallSmartIVR with an intercept settings record, as Intercept calls it. */
@RunWith(RobolectricTestRunner.class)
public class SmartIvrJobsTest {
    private static final String DNIS = "0120333444";

    private Application app;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SdkStatics.reset();
        // Offline: log uploads give up at once, and SmartIVRActivity shows its local pages without a download.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(app).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        QuadeNiaSDKFacade.setApplicationContext(app);
        // NCI is initialized when its receiver starts Intercept, which calls CallSmartIVR.
        NciApi.initialize(app);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A settings record as the intercept table hands it to Intercept. */
    private static InterceptRecord record(String action, String permit) throws Exception {
        return new InterceptRecord(new JSONObject()
                .put("id", "77").put("application_id", "app1").put("dnis", DNIS)
                .put("action", action).put("permit", permit)
                .put("permitMessage", "Call guide for " + DNIS));
    }

    @Test
    public void job9_consentScreenThenHttpActionOpensBrowser() throws Exception {
        String page = "https://info.sdkvendor.example/campaign/index.html";
        SmartIVRManager.CallSmartIVR(host, record(page, "1"));

        Intent consent = shadowOf(host).getNextStartedActivity();
        assertNotNull(consent);
        assertEquals(SmartIVRLicenseActivity.class.getName(), consent.getComponent().getClassName());
        assertFalse(SmartIVRManager.checkLicense(app, DNIS));

        SmartIVRLicenseActivity license =
                Robolectric.buildActivity(SmartIVRLicenseActivity.class, consent).setup().get();
        license.findViewById(SmartIVRUtils.getViewResourceId(license, "smartivrActLicenseButtonPositive"))
                .performClick();

        assertTrue("consent recorded for the number", SmartIVRManager.checkLicense(app, DNIS));
        assertTrue(license.isFinishing());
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

        Intent call = shadowOf(app).getNextStartedActivity();
        assertNotNull("call placed", call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + target, call.getDataString());
        // No consent needed: the first call records the "not permitted" marker.
        assertTrue(SmartIVRManager.checkLicense(app, DNIS + "_not_permit"));
    }

    @Test
    public void job9_visualIvrShowsBundledDefaultPageWithSmartIvrBridge() throws Exception {
        SmartIVRManager.CallSmartIVR(host, record("ivr", "0"));

        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SmartIVRActivity.class.getName(), started.getComponent().getClassName());
        File index = new File(app.getFilesDir(), "default/index.html");
        assertTrue("default.zip unpacked from the apk", index.isFile());

        SmartIVRActivity ivr = Robolectric.buildActivity(SmartIVRActivity.class, started).setup().get();
        idle();
        WebView page = findBridgePage(ivr.getWindow().getDecorView());
        assertNotNull("a page with window.SmartIVR", page);
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(page).getLastLoadedUrl());

        SmartIVRJsInterface bridge = (SmartIVRJsInterface) shadowOf(page).getJavascriptInterface("SmartIVR");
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

        assertTrue(bridge.setTimeout(2, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ivr.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ivr.isFinishing());
    }

    private static WebView findBridgePage(View view) {
        if (view instanceof WebView && shadowOf((WebView) view).getJavascriptInterface("SmartIVR") != null) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findBridgePage(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
