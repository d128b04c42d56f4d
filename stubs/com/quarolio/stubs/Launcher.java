/*
 * The host's part in starting the app here, where Robolectric plays the phone: it registers the
 * device stand-ins, starts the stub ERP server, launches HomeActivity on a clean install and
 * prints what comes up. The README's start command runs it.
 */
package com.quarolio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quarolio.machine.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void start() throws Exception {
        AndroidKeyStoreStub.install();
        Sensor.install(RuntimeEnvironment.getApplication());
        ErpServer.start();
        Activity home=Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next=shadowOf(home).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Activity shown=Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        WebView web=(WebView) ((ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        System.out.println("On screen: " + shown.getLocalClassName() + " (mode " + next.getStringExtra("mode") + ")");
        System.out.println("Its WebView loaded: " + shadowOf(web).getLastLoadedUrl());
    }
}
