/*
 * Single Robolectric run that prints how the host app starts instead of asserting it. It starts a
 * local VendorServer over the sample folder and launches SplashActivity twice: first without the
 * three SDK permissions, then with them. After the second launch it waits for the SDK's background
 * tasks, then prints the stored intercept list and how many requests each vendor path received.
 * The server is stopped in finally, whatever happens in the run.
 */
package com.quadenia.somcprein;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import jp.co.quadenia.mobileselectsdk.SdkStatics;
import jp.co.quadenia.mobileselectsdk.database.InterceptDatabase;
import vendorstub.VendorServer;

/**
 * The host's part of the start: launches SplashActivity as Android does and prints what follows, first without the
 * permissions, then once they are granted, with the vendor server stand-in serving stubs/vendorstub/sample/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHostRun {
    @Test
    public void start() throws Exception {
        // Clears SDK static state left behind by earlier tests in the same JVM.
        SdkStatics.reset();
        VendorServer server = new VendorServer(new File("stubs/vendorstub/sample"));
        server.start();
        try {
            launch();
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS,
                    Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
            System.out.println("permissions granted");
            launch();
            // The SDK's tasks run on their own thread; their results come back on the main looper.
            SdkStatics.finishTasks();
            System.out.println("intercept list (id=DNIS): " + InterceptDatabase.getInstance().getDnisList());
            // These are the paths the run reports on. Each count is the number of request bodies
            // the server recorded for that path.
            for (String path : new String[] {"/data/com.quadenia.somcprein/intercept_config.json", "/config/nci/",
                    "/prein/quadenia_appVer.json", "/log/gcm_regist_id/"}) {
                System.out.println("vendor server received " + path + ": " + server.received(path).size());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * setup() takes the splash through create, start and resume. If it starts no activity, there
     * is no licence screen to build, and only whether the splash is finishing gets printed.
     */
    private static void launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashActivity finished: " + splash.isFinishing());
        if (next == null) {
            return;
        }
        System.out.println("next activity: " + next.getComponent().getClassName());
        ActivityController<LicenseActivity> license = Robolectric.buildActivity(LicenseActivity.class, next).setup();
        WebView page = license.get().findViewById(R.id.webView1);
        System.out.println("LicenseActivity shows: " + Shadows.shadowOf(page).getLastLoadedUrl());
    }
}
