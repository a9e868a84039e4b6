package com.quadenia.somcprein;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The host's part of the start: launches SplashActivity as Android does and prints what follows. */
@RunWith(RobolectricTestRunner.class)
public class AppHostRun {
    @Test
    public void start() {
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
