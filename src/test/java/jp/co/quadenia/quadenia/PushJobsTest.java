package jp.co.quadenia.quadenia;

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
import android.os.Looper;
import android.os.PowerManager;

import org.robolectric.RuntimeEnvironment;

import com.quadenia.somcprein.LicenseActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.SdkStatics;
import jp.co.quadenia.mobileselectsdk.bridge.DnisStore;
import jp.co.quadenia.mobileselectsdk.bridge.SdkPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** Job 15 of JOBS.md: a push reaches the app's receiver, runs its command, and the app registers for push. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private static final String DNIS = "0120333444";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SdkStatics.reset();
        // Offline: the SDK's settings and log uploads give up at once instead of reaching for a server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(app).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        // The receiver only takes broadcasts from a sender holding SEND (Google's push service on a device);
        // here the test sends it.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    @After
    public void tearDown() {
        SdkStatics.finishTasks();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** What Google's push service delivers: the RECEIVE broadcast for this package with the command extras. */
    private Intent push(String data1, String data2) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(app.getPackageName());
        intent.setPackage(app.getPackageName());
        intent.putExtra("data1", data1);
        intent.putExtra("data2", data2);
        app.sendBroadcast(intent);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("GcmReceiver starts the push service", started);
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void job15_pushCommandRunsOnlyAfterLicenceAcceptedAndServiceReleasesWakeLock() throws Exception {
        try (FileOutputStream out = app.openFileOutput("MSSettings.json", Context.MODE_PRIVATE)) {
            out.write(("{\"version\":\"20240101000000\",\"application_id\":\"app1\",\"settings\":"
                    + "[{\"id\":\"1\",\"dnis\":\"" + DNIS + "\",\"action\":\"tel:" + DNIS + "\"}]}").getBytes());
        }
        QuadeNiaSDKFacade.setApplicationContext(app);
        // The stop-intercept list is cached in a static; reload it from this test's (empty) preferences.
        SdkStatics.set("jp.co.quadenia.mobileselectsdk.bridge.DnisStore", "instance", new DnisStore());

        // Before the licence is accepted, command 5 (register stop-intercept) is ignored.
        push("5", DNIS);
        assertFalse(QuadeNiaSDKFacade.checkStopIntercept(DNIS));

        // The receiver checks the remembered app permission, which the licence screen sets.
        LicenseActivity.setPermissionAccepted(true);
        Intent started = push("5", DNIS);
        assertTrue("command 5 registers the stop-intercept number", QuadeNiaSDKFacade.checkStopIntercept(DNIS));

        // The receiver started the service wakefully; handling the intent releases that wake lock.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertTrue(lock.isHeld());
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, started).create().get();
        // A plain message makes the service "work" 5 x 5 s first; a deleted-messages push takes the same
        // release path at once.
        service.onHandleIntent(new Intent(started).putExtra("message_type", "deleted_messages"));
        assertFalse("wake lock released", lock.isHeld());
    }

    @Test
    public void job15_gcmregisterStoresRegistrationId() {
        QuadeNiaSDKFacade.setApplicationContext(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(QuadeNiaSDKFacade.gcmregister(activity));

        // Registration runs in an AsyncTask; its result is stored on the main thread.
        SdkStatics.waitFor(100, () -> !SdkPreferences.getGCMRegistrationID().isEmpty());
        assertEquals(app.getPackageName() + ":" + QuadeNiaSDKFacade.SENDER_ID, SdkPreferences.getGCMRegistrationID());
    }
}
