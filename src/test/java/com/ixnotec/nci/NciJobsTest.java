/*
 * Each test loads a signed configuration, registers or places calls through NciApi and hands
 * outgoing calls to NCIReceiver. A captured call shows as null result data, an aborted broadcast
 * and a started capture activity. A call that passes keeps its number as result data. setUp clears
 * the static do-not-capture map and initializes NciApi before every test, and sign then load give
 * each test its call table.
 */
package com.ixnotec.nci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The NCI call-interception library driven as the SDK drives it: NciApi, ConfigLoader and the outgoing-call broadcast. */
@RunWith(RobolectricTestRunner.class)
public class NciJobsTest {
    private static final String APP = "QuadeNia";
    /**
     * The class part of this component string is the activity that the capture intent is asserted
     * to start.
     */
    private static final String LAUNCH = "com.quadenia.somcprein/jp.co.quadenia.quadenia.Intercept";
    private static final String LISTED = "0120123456";
    /**
     * One app with one launchAndEndCall intercept for LISTED and empty params. The tampered-config
     * test swaps LISTED inside the signed form of this text.
     */
    private static final String CONFIG = "{\"config\":{\"listOfApps\":[{\"applicationCode\":\"QuadeNia\","
            + "\"launchString\":\"" + LAUNCH + "\",\"intercepts\":[{\"phoneNumber\":\"" + LISTED + "\","
            + "\"params\":\"\",\"interceptType\":\"launchAndEndCall\"}]}]}}";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The do-not-capture window is static and would outlive the test that placed a call.
        Field f = OutgoingCallManager.class.getDeclaredField("doNotCaptureUntil");
        // The field is private and static, so it is reached by reflection and read with a null
        // target.
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        NciApi.initialize(app);
    }

    /** config + '\0' + base64(SHA1withRSA(config)), signed as stubs/vendorstub/VendorServer.java signs it. */
    private static String sign(String config) throws Exception {
        // The regex drops the PEM header and footer lines, and the MIME decoder then skips the
        // line breaks left in the base64 body.
        String pem = new String(Files.readAllBytes(Paths.get("stubs/vendorstub/nci_signing_key.pem")),
                StandardCharsets.UTF_8).replaceAll("-----[A-Z ]+-----", "");
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(key);
        sig.update(config.getBytes(StandardCharsets.UTF_8));
        return config + '\0' + Base64.getEncoder().encodeToString(sig.sign());
    }

    private static boolean load(String signed) throws Exception {
        // The signed text goes in as UTF-8 bytes, the form in which ConfigLoader reads it from a
        // stream.
        return ConfigLoader.loadConfig(new ByteArrayInputStream(signed.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Delivers NEW_OUTGOING_CALL for number to NCIReceiver as the head of the system's ordered broadcast, whose
     * result data starts as the number; null result data afterwards cancels the call. (Robolectric skips the
     * final result receiver of an aborted ordered broadcast, so the receiver's own result is read instead.)
     */
    private NCIReceiver dial(String number) {
        NCIReceiver receiver = new NCIReceiver();
        // Result code OK with the number as the starting result data, so a receiver that leaves
        // the call alone keeps the number and one that cancels it leaves null.
        receiver.setPendingResult(new BroadcastReceiver.PendingResult(Activity.RESULT_OK, number, null,
                BroadcastReceiver.PendingResult.TYPE_COMPONENT, true, false, null, 0, 0));
        receiver.onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        return receiver;
    }

    @Test
    public void registeredListedNumberIsCapturedUntilUnregistered() throws Exception {
        assertTrue(load(sign(CONFIG)));
        NciApi.register(APP, LAUNCH);
        // As these tests assert, checkRegistration gives 1 here, 2 after unregister and 0 when
        // register was refused.
        assertEquals(1, NciApi.checkRegistration(LAUNCH));

        NCIReceiver captured = dial(LISTED);
        assertNull("call cancelled", captured.getResultData());
        assertTrue("broadcast aborted", shadowOf(captured).isBroadcastAborted());
        Intent capture = shadowOf(app).getNextStartedActivity();
        assertNotNull("capture activity started", capture);
        assertEquals("jp.co.quadenia.quadenia.Intercept", capture.getComponent().getClassName());
        assertEquals(LISTED, NciApi.getCaptureNumber(capture));

        // An unlisted number comes back unchanged and starts no activity.
        assertEquals("unlisted number passes", "0312345678", dial("0312345678").getResultData());
        assertNull(shadowOf(app).getNextStartedActivity());

        NciApi.unregister(APP, LAUNCH);
        assertEquals(2, NciApi.checkRegistration(LAUNCH));
        assertEquals("listed number passes after unregister", LISTED, dial(LISTED).getResultData());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void placeCallStartsCallThatPassesUncaptured() throws Exception {
        assertTrue(load(sign(CONFIG)));
        NciApi.register(APP, LAUNCH);
        // CALL_PHONE is not granted yet, so placeCall fails with ConfigException before any call
        // is started.
        assertThrows(ConfigException.class, () -> NciApi.placeCall(LISTED, false));

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, a timeout of 0 is rejected as an argument error.
        assertThrows(IllegalArgumentException.class, () -> NciApi.placeCall(LISTED, false, 0));
        NciApi.setCaptureTimeout(300); // seconds: the default's 300000 ms
        NciApi.placeCall(LISTED, false);
        shadowOf(Looper.getMainLooper()).idle(); // DO_NOT_INTERCEPT ordered broadcast ends in the Concluder

        Intent call = shadowOf(app).getNextStartedActivity();
        assertNotNull("call placed", call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + LISTED, call.getDataString());

        // The dial comes after a pause of real time but well inside the 300 second timeout, so the
        // placed number is still in the do-not-capture map.
        Thread.sleep(400);
        assertEquals("placed call is not captured", LISTED, dial(LISTED).getResultData());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tamperedConfigIsRejectedAndKeepsLoadedTable() throws Exception {
        // Register is called here before any config is loaded, and the load that follows still
        // decides what is captured.
        NciApi.register(APP, LAUNCH);
        assertTrue(load(sign(CONFIG)));

        String other = "0120999999";
        // The number is changed in the signed text, so the body no longer matches the signature
        // that follows it.
        String tampered = sign(CONFIG).replace(LISTED, other);
        assertThrows(SignatureException.class, () -> load(tampered));
        // When the signature part is a single character, load returns false instead of throwing.
        assertFalse("signature cut short", load(CONFIG + "\0A"));

        // The signature is checked before the table is cleared, so the signed entries stay.
        assertNull("listed number still captured", dial(LISTED).getResultData());
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // The number that only the tampered body held never entered the table, so its call passes.
        assertEquals("tampered number not added", other, dial(other).getResultData());
    }

    @Test
    public void registerIsRefusedAfterTrialPeriod() throws Exception {
        // 31 days is 2,678,400,000 ms, which is beyond int range, so the first factor is a long
        // literal.
        long thirtyOneDays = 31L * 24 * 60 * 60 * 1000;
        // Sets the first-use time in the library's preferences to 31 days ago, so register sees
        // the trial as over.
        app.getSharedPreferences("com.ixnotec.nci", Context.MODE_PRIVATE).edit()
                .putLong("Sku_FirstUse", System.currentTimeMillis() - thirtyOneDays).commit();

        assertThrows(TrialExpiredException.class, () -> NciApi.register(APP, LAUNCH));
        // The refused register leaves no registration behind.
        assertEquals("not registered", 0, NciApi.checkRegistration(LAUNCH));
    }
}
