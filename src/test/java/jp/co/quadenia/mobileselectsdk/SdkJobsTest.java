/*
 * Robolectric tests drive the SDK facade end to end: settings download and service-out, first-boot
 * log sending and retry, operation-log records, opt state, the stop-intercept list, custom-scheme
 * refusal, the app-version notification and boot handling. Each test starts from setUp, which
 * clears the SDK's statics through SdkStatics and starts a VendorServer over a fresh temporary
 * directory. The serve helper writes response files into that directory under the path the SDK
 * requests. Background AsyncTasks run on SdkStatics' serial thread, so tests poll with waitFor,
 * which idles the main looper between checks. tearDown lets every started task finish before the
 * server stops.
 */
package jp.co.quadenia.mobileselectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.quadenia.mobileselectsdk.bridge.OperationLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import vendorstub.VendorServer;

/** SDK jobs 6, 7, 10-14 through QuadeNiaSDKFacade, against the vendor server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    /**
     * The only number listed in settingsJson; tests treat it as a target and use 0399999999 as a
     * number absent from the settings.
     */
    private static final String DNIS = "0120123456";
    /**
     * Path, relative to the served directory, from which the settings download fetches its JSON.
     */
    private static final String SETTINGS_PATH = "data/com.quadenia.somcprein/intercept_config.json";
    /**
     * Granted where the SDK must initialize or intercept; without them boot leaves the SDK
     * uninitialized and shouldIntercept answers false.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};

    private Application app;
    /**
     * Temporary directory whose files VendorServer serves; a new one per test keeps one test's
     * responses away from the next.
     */
    private File served;
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must run before anything touches the facade: it installs the serial AsyncTask executor
        // and clears the context and cached instances an earlier test left.
        SdkStatics.reset();
        // A null instance makes OptStatusManager load again from preferences, the same step the
        // opt test uses to prove its state persists.
        SdkStatics.set("jp.co.quadenia.mobileselectsdk.bridge.OptStatusManager", "instance", null);
        // Clears a flag an earlier version check may have left set, so this test starts with no
        // check marked running.
        SdkStatics.set("jp.co.quadenia.mobileselectsdk.bridge.AppVersionChecker", "versionCheckRunning", false);
        served = Files.createTempDirectory("vendor").toFile();
        server = new VendorServer(served);
        server.start();
    }

    @After
    public void tearDown() {
        // Tasks are drained before the server stops, so none runs against a stopped server or into
        // the next test's reset statics.
        SdkStatics.finishTasks();
        server.stop();
    }

    @Test
    public void settingsDownloadStoresInterceptRecordsAndServiceOutVersionStopsInterception() throws Exception {
        // The first version served; the second version served later is the one that puts the SDK
        // into service-out.
        serve(SETTINGS_PATH, settingsJson("20240101000000"));
        shadowOf(app).grantPermissions(PERMISSIONS);
        // initialize starts the settings download in the background; the waitFor below returns
        // once the record for DNIS is loaded.
        QuadeNiaSDKFacade.initialize(app);
        waitFor(() -> QuadeNiaSDKFacade.isTargetNumber(DNIS));
        assertEquals(DNIS, QuadeNiaSDKFacade.getSettingRecord(DNIS).getDNIS());
        // The signed NCI config for the settings' numbers is verified and loaded into NCI's table.
        waitFor(() -> nciInterceptsNumber(DNIS));
        assertNull(QuadeNiaSDKFacade.getSettingRecord("0399999999"));
        assertFalse(QuadeNiaSDKFacade.isServiceOut());
        // Waits until the first download is no longer busy, so the update below does not overlap
        // it.
        waitFor(() -> !downloadBusy());

        serve(SETTINGS_PATH, settingsJson("20110101010101"));
        // With the second version served, the update ends in service-out, after which NCI
        // registration reads false and registerNCI is refused.
        QuadeNiaSDKFacade.updateSettings(true);
        waitFor(QuadeNiaSDKFacade::isServiceOut);
        assertFalse(QuadeNiaSDKFacade.getRegisteredNCI());
        assertFalse(QuadeNiaSDKFacade.registerNCI());
    }

    @Test
    public void logIsKeptWhileServerRefusesAndSentOnRetryAndAnEmptyCacheIsDropped() throws Exception {
        // The first-boot log waits in this file until a send succeeds.
        File cache = new File(app.getFilesDir(), "initializeddate_log.json");
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        QuadeNiaSDKFacade.setApplicationContext(app);
        // A refusing server makes the send fail, which must leave both the cache file and a retry
        // alarm.
        server.setRefusing(true);
        QuadeNiaSDKFacade.execInitializedDateLog();
        // A failed send keeps the file and schedules the retry alarm.
        waitFor(() -> hasAlarm(am, "jp.co.quadenia.mobileselectsdk.intent.action.SEND_INITIALIZED_DATE_LOG"));
        assertTrue(cache.exists());

        server.setRefusing(false);
        QuadeNiaSDKFacade.execInitializedDateLog();
        waitFor(() -> !cache.exists());
        // Bodies the server recorded for this path; the last comes from the successful send and is
        // form-encoded with data and session_key fields.
        List<String> bodies = server.received("/log/first_boot/");
        assertFalse(bodies.isEmpty());
        String body = bodies.get(bodies.size() - 1);
        assertTrue(body.startsWith("data=") && body.contains("&session_key="));

        // The date is stored now, so the next run only sends the cache: a blank one is deleted.
        Files.write(cache.toPath(), " \n".getBytes(StandardCharsets.UTF_8));
        // No waitFor here: the blank cache is already gone when the call returns.
        QuadeNiaSDKFacade.execInitializedDateLog();
        assertFalse(cache.exists());
    }

    @Test
    public void operationLogRecordKeepsQuotesAndBackslashes() {
        QuadeNiaSDKFacade.setApplicationContext(app);
        // Holds an apostrophe, a backslash and double quotes, all of which must come back
        // unchanged in the record's content field.
        String content = "it's \\d \"ok\"";
        // The last argument, 2L, comes back as the event_date string "2".
        JSONObject record = new OperationLog().createRecord("app1", content, "20240101000000", DNIS, "1",
                QuadeNiaSDKFacade.SDK_VERSION, "app1", 1L, 2L);
        assertEquals(content, record.optString("content"));
        assertEquals("2", record.optString("event_date"));
    }

    @Test
    public void optInAndOptOutAreStoredPerTargetAndKept() throws Exception {
        QuadeNiaSDKFacade.setApplicationContext(app);
        // With nothing stored the state is OPT_NOT_YET, yet isOptIn already answers true.
        assertEquals(MSSDKOptReceiver.OPT_NOT_YET, QuadeNiaSDKFacade.checkOpt());
        assertTrue(QuadeNiaSDKFacade.isOptIn());

        assertTrue(QuadeNiaSDKFacade.optOut());
        assertEquals(MSSDKOptReceiver.OPT_OUT_SELF, QuadeNiaSDKFacade.checkOpt());
        assertTrue(QuadeNiaSDKFacade.isOptOut());
        assertFalse(QuadeNiaSDKFacade.isOptIn());
        // An overall opt-out applies to every key.
        assertTrue(QuadeNiaSDKFacade.isOptOut("0081"));

        assertTrue(QuadeNiaSDKFacade.optIn());
        // After a general opt-in, a per-key opt-out for 0081 leaves the overall state in and only
        // that key out.
        assertTrue(QuadeNiaSDKFacade.optOut("0081"));
        assertEquals(MSSDKOptReceiver.OPT_IN_SELF, QuadeNiaSDKFacade.checkOpt());
        assertEquals(MSSDKOptReceiver.OPT_OUT_SELF, QuadeNiaSDKFacade.checkOpt("0081"));
        // The reserved country codes never change.
        assertFalse(QuadeNiaSDKFacade.optOut("00810"));
        assertEquals(MSSDKOptReceiver.OPT_NOT_YET, QuadeNiaSDKFacade.checkOpt("00810"));

        // The state survives a reload from the preferences.
        SdkStatics.set("jp.co.quadenia.mobileselectsdk.bridge.OptStatusManager", "instance", null);
        // After the reload, both the general opt-in and the 0081 opt-out are read back from
        // preferences.
        assertTrue(QuadeNiaSDKFacade.isOptIn());
        assertTrue(QuadeNiaSDKFacade.isOptOut("0081"));
    }

    @Test
    public void stopInterceptListTakesOnlyNumbersInTheSettings() throws Exception {
        // Writes MSSettings.json to the files directory, so DNIS is a target without any download.
        writeLocalSettings();
        QuadeNiaSDKFacade.setApplicationContext(app);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // 0399999999 is not in the settings, so registering it is refused.
        assertFalse(QuadeNiaSDKFacade.registerStopIntercept("0399999999"));
        assertFalse(QuadeNiaSDKFacade.checkStopIntercept(DNIS));
        // With permissions and a settings record, DNIS is interceptable while it is off the stop
        // list.
        assertTrue(QuadeNiaSDKFacade.shouldIntercept(app, DNIS));

        assertTrue(QuadeNiaSDKFacade.registerStopIntercept(DNIS));
        assertTrue(QuadeNiaSDKFacade.checkStopIntercept(DNIS));
        assertFalse(QuadeNiaSDKFacade.shouldIntercept(app, DNIS));

        assertTrue(QuadeNiaSDKFacade.unregisterStopIntercept(DNIS));
        assertFalse(QuadeNiaSDKFacade.checkStopIntercept(DNIS));
        assertTrue(QuadeNiaSDKFacade.shouldIntercept(app, DNIS));
    }

    @Test
    public void customSchemeLinkWithoutActionIsRefused() {
        QuadeNiaSDKFacade.setApplicationContext(app);
        QuadeNiaSDKFacade.setAppPermission("mykey.permission.accepted", true);
        // The URI has a scheme and host but no action, so the call answers false even with the
        // permission accepted.
        assertFalse(QuadeNiaSDKFacade.setInterceptStatusFromCustomScheme(Uri.parse("quadenia://com.quadenia.somcprein")));
    }

    @Test
    public void newerAppVersionOnInfoHostPostsUpdateNotification() throws Exception {
        // Version file on the info host; 9.0.0 is newer than the app, so a notification is posted.
        serve("prein/quadenia_appVer.json", "{\"appVersion\":\"9.0.0\"}");
        QuadeNiaSDKFacade.setApplicationContext(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns true when the check starts; the notification appears only after the background
        // task ends, hence the waitFor.
        assertTrue(QuadeNiaSDKFacade.checkAppVersion(true));
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(com.quadenia.somcprein.R.string.mssdk_notification_title_app_update),
                shadowOf(n).getContentTitle().toString());
        // Android 12 refuses a PendingIntent made without a mutability flag.
        assertTrue(shadowOf(n.contentIntent).isImmutable());
    }

    @Test
    public void bootCompletedWithPermissionsInitializesRegistersAndSchedulesSettingsDownload() {
        // A refusing server makes the boot-time download fail, so its retry alarm is what the test
        // looks for.
        server.setRefusing(true);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // bootBroadcast idles the main looper, so the receiver has run by the time it returns.
        bootBroadcast();
        assertNotNull(QuadeNiaSDKFacade.getApplicationContext());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Refused downloads and sends leave their retries on alarms aimed at MSSDKReceiver.
        waitFor(() -> hasAlarm(am, "jp.co.quadenia.mobileselectsdk.intent.action.DOWNLOAD_SETTINGS"));
        // Boot also registers the SDK with NCI.
        assertTrue(QuadeNiaSDKFacade.getRegisteredNCI());
    }

    @Test
    public void withoutContextOrPermissionsFacadeAnswersFalse() throws Exception {
        // No context yet: the version check is refused by its guard.
        assertFalse(QuadeNiaSDKFacade.checkAppVersion(true));

        // Permissions missing: boot leaves the SDK uninitialized, and a target number is not taken.
        bootBroadcast();
        // Without permissions the boot receiver sets no context.
        assertNull(QuadeNiaSDKFacade.getApplicationContext());
        writeLocalSettings();
        QuadeNiaSDKFacade.setApplicationContext(app);
        // The same settings with permissions granted answer true in
        // stopInterceptListTakesOnlyNumbersInTheSettings; here only the missing permissions make
        // shouldIntercept false.
        assertTrue(QuadeNiaSDKFacade.isTargetNumber(DNIS));
        assertFalse(QuadeNiaSDKFacade.shouldIntercept(app, DNIS));
    }

    // ---- helpers ----

    /** The system's BOOT_COMPLETED, aimed at the SDK receiver (Robolectric also hands it to the app's other boot receivers). */
    private void bootBroadcast() {
        // setClass makes the broadcast explicit, so MSSDKReceiver gets it by component.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, MSSDKReceiver.class));
        // Idling delivers the broadcast before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String settingsJson(String version) {
        // Builds one settings record for DNIS with an http action; only the version string varies
        // between calls.
        return "{\"version\":\"" + version + "\",\"application_id\":\"app1\",\"settings\":[{\"id\":\"1\","
                + "\"application_id\":\"app1\",\"dnis\":\"" + DNIS + "\",\"action\":\"http://example.com/\"}]}";
    }

    private void writeLocalSettings() throws Exception {
        // Uses the version of the first download, so local settings match what a fresh download
        // would store.
        Files.write(new File(app.getFilesDir(), "MSSettings.json").toPath(),
                settingsJson("20240101000000").getBytes(StandardCharsets.UTF_8));
    }

    private void serve(String path, String body) throws Exception {
        // The path is relative to the served directory; parent folders are created so nested paths
        // such as the settings path work.
        File f = new File(served, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean hasAlarm(AlarmManager am, String action) {
        // Matches on the action of the intent saved in each alarm's PendingIntent; any one match
        // is enough.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    private boolean nciInterceptsNumber(String number) {
        // Opens the database read-only and looks for a row for the number whose class column names
        // the Intercept class. Until the database or table exists, opening or querying throws, and
        // that is read as not yet.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("nci.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery(
                "SELECT class FROM intercepts WHERE number=?", new String[] {number})) {
            return c.moveToFirst() && "jp.co.quadenia.quadenia.Intercept".equals(c.getString(0));
        } catch (RuntimeException e) {
            return false; // not created yet
        }
    }

    private static boolean downloadBusy() {
        try {
            // setAccessible lets the method be called whatever its visibility, and invoke takes
            // null because the method is static.
            Method m = Class.forName("jp.co.quadenia.mobileselectsdk.bridge.ConfigDownloadTask")
                    .getDeclaredMethod("isDownloadBusy");
            m.setAccessible(true);
            return (Boolean) m.invoke(null);
        } catch (Exception e) {
            // A missing or renamed method fails the test rather than being read as idle.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper while AsyncTasks work on their thread, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // A step of 0 runs only messages already due, without moving the looper clock, so alarms
        // and delayed posts do not fire early.
        if (!SdkStatics.waitFor(0, condition)) {
            throw new AssertionError("condition not met");
        }
    }
}
