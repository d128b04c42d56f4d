/*
 * Robolectric tests that drive WebActivity by calling its WebViewClient and WebChromeClient
 * callbacks directly, as the WebView would, and then read the outcome through shadows: the URL
 * loaded, the script evaluated, the intents started, the window, audio and permission state, and
 * the session kept by Sess. Each test begins from a fresh login activity from start() or a
 * logged-in one from portal(), both inherited from PhoneTest. Bridge methods are reached through
 * call() or, for CosdPrint, by reflection, so their names and String parameters must match the
 * activity's.
 */
package com.quarolio.machine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends PhoneTest {
    @Test public void freshStartShowsTheLoginPage() {
        WebActivity login=start();
        assertEquals("login", login.getIntent().getStringExtra("mode"));
        // A fresh start is in login mode and loads the LAN portal address before any fallback to
        // the public host.
        assertEquals("https://erp.lan.example/portal", shadowOf(web(login)).getLastLoadedUrl());
    }

    @Test public void loginSavesTheSessionAndOpensThePortalWithIt() throws Exception {
        WebActivity portal=portal("ann");
        String json=Sess.json(portal);
        assertTrue(Sess.token(portal).length() > 0);
        assertEquals(json, portal.getIntent().getStringExtra("session"));
        // The login must leave the static PushService.running flag set.
        assertTrue(PushService.running);
        WebViewClient c=shadowOf(web(portal)).getWebViewClient();
        // Firing onPageFinished by hand stands for the portal finishing its load; the activity
        // answers by evaluating a script that embeds the saved session JSON verbatim as var j.
        c.onPageFinished(web(portal), "https://erp.lan.example/portal");
        assertTrue(js(portal).contains("var j=" + json + ";"));
        // Answering that script with "null" must not cause another load: the last loaded URL is
        // still the portal.
        shadowOf(web(portal)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("https://erp.lan.example/portal", shadowOf(web(portal)).getLastLoadedUrl());
        // A second onPageFinished for the same page must not inject the token again, so the script
        // js() reports afterwards holds no cosd_token.
        c.onPageFinished(web(portal), "https://erp.lan.example/portal");   // only once
        assertFalse(js(portal).contains("cosd_token"));
    }

    @Test public void goLoginClearsTheSessionAndShowsLoginAgain() throws Exception {
        WebActivity portal=portal("bob");
        call(portal, "goLogin");
        assertTrue(portal.isFinishing());
        assertEquals("", Sess.json(portal));
        // After back(portal), the next activity started from home must be a WebActivity in login
        // mode.
        back(portal);
        assertEquals("login", ((WebActivity) next(home)).getIntent().getStringExtra("mode"));
    }

    @Test public void lanErrorFallsBackToThePublicHostOnce() {
        WebActivity w=start();
        WebViewClient c=shadowOf(web(w)).getWebViewClient();
        // A failed subresource (isForMainFrame false) triggers no fallback, so the last load is
        // still the LAN portal.
        c.onReceivedError(web(w), request("https://erp.lan.example/img.png", false), null);
        assertEquals("https://erp.lan.example/portal", shadowOf(web(w)).getLastLoadedUrl());
        c.onReceivedError(web(w), request("https://erp.lan.example/x?a=1", true), null);
        assertEquals("https://erp.example/x?a=1", shadowOf(web(w)).getLastLoadedUrl());
        assertEquals("https://erp.example", HomeActivity.BASE);
    }

    @Test public void onlyTheErpsOwnPagesLoadInsideWithTheBridges() {
        WebActivity w=start();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(w).getSettings().getMixedContentMode());
        WebViewClient c=shadowOf(web(w)).getWebViewClient();
        // False lets the WebView load the page itself; the public ERP host counts as the ERP's
        // own, so no activity is started.
        assertFalse(c.shouldOverrideUrlLoading(web(w), "https://erp.example/meet?id=7"));
        assertNull(shadowOf(w).getNextStartedActivity());
        // The check goes by the URL's host and not by a substring: a foreign host whose path
        // contains erp.lan.example returns true and is passed to the system as ACTION_VIEW.
        assertTrue(c.shouldOverrideUrlLoading(web(w), "https://outside.example/erp.lan.example"));
        Intent out=shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://outside.example/erp.lan.example", out.getDataString());
    }

    /**
     * A minimal request for onReceivedError in which only the URL and the main-frame flag vary;
     * the headers are null, the method is GET and every other flag is false.
     */
    private static WebResourceRequest request(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test public void printHtmlPrintSelfAndTheWindowPrintHookReachThePrintManager() throws Exception {
        WebActivity w=start();
        shadowOf(web(w)).getWebViewClient().onPageFinished(web(w), "https://erp.lan.example/portal");
        // The injected script replaces window.print with a call into the CosdPrint bridge, wrapped
        // in try.
        assertTrue(js(w).contains("window.print=function(){try{CosdPrint.printSelf("));
        Object print=shadowOf(web(w)).getJavascriptInterface("CosdPrint");
        ShadowLog.clear();
        // The call goes by reflection on the object registered under the name CosdPrint, as
        // JavaScript reaches it.
        print.getClass().getMethod("printSelf", String.class).invoke(print, "Invoice");
        print.getClass().getMethod("printHtml", String.class, String.class, String.class).invoke(print, "<p>hi</p>", "Note", "");
        // printHtml renders into the hidden WebView kept in the field printWv. The test fires its
        // onPageFinished by hand and advances the main looper 300 ms, so that posted work runs
        // before the print logs are counted.
        WebView hidden=ReflectionHelpers.getField(w, "printWv");
        shadowOf(hidden).getWebViewClient().onPageFinished(hidden, "https://erp.lan.example/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Robolectric's PrintManager has no print service behind it, and says so for each job
        assertEquals(2, ShadowLog.getLogsForTag("PrintManager").size());
    }

    @Test public void aMeetingPageGetsCameraMicrophoneSpeakerAndAScreenThatStaysOn() {
        WebActivity w=start();
        // Entering a /meet URL through doUpdateVisitedHistory is the trigger for keep-screen-on,
        // MODE_IN_COMMUNICATION and the speakerphone.
        shadowOf(web(w)).getWebViewClient().doUpdateVisitedHistory(web(w), "https://erp.lan.example/meet?id=7", false);
        assertTrue(shadowOf(w.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        AudioManager am=w.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        String[] both={PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        String[][] granted=new String[1][];
        PermissionRequest req=new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://erp.lan.example"); }
            public String[] getResources() { return both; }
            public void grant(String[] r) { granted[0]=r; }
            public void deny() {}
        };
        shadowOf(web(w)).getWebChromeClient().onPermissionRequest(req);
        // The page asks for both camera and microphone, but the system request made in reply
        // covers RECORD_AUDIO alone.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(w).getLastRequestedPermission().requestedPermissions);
        shadowOf(w.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only after the permission result arrives with request code 2002 does grant() receive the
        // page's two resources, unchanged.
        w.onRequestPermissionsResult(2002, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertArrayEquals(both, granted[0]);
        // Leaving the meeting URL restores MODE_NORMAL and clears keep-screen-on.
        shadowOf(web(w)).getWebViewClient().doUpdateVisitedHistory(web(w), "https://erp.lan.example/portal", false);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(shadowOf(w.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Test public void theFileChooserReturnsThePickedUris() {
        WebActivity w=start();
        Uri[][] got=new Uri[1][];
        Intent pick=new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // The lambda stores whatever Uri array the callback receives, so the assertion below can
        // read it.
        shadowOf(web(w)).getWebChromeClient().onShowFileChooser(web(w), r -> got[0]=r, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return pick; }
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        });
        Intent res=new Intent();
        // Several picks come back as ClipData items rather than getData, and both URIs must reach
        // the callback in item order.
        res.setClipData(ClipData.newRawUri("", Uri.parse("content://a/1")));
        res.getClipData().addItem(new ClipData.Item(Uri.parse("content://a/2")));
        shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivity(), Activity.RESULT_OK, res);
        assertArrayEquals(new Uri[]{Uri.parse("content://a/1"), Uri.parse("content://a/2")}, got[0]);
    }

    @Test public void openAppOpensOnlyWeCom() throws Exception {
        WebActivity w=start();
        // Both packages are registered with a launcher activity, so openApp can only refuse the
        // second one by its rule and not because it is missing.
        for (String p : new String[]{"com.tencent.wework", "com.other.app"}) {
            ComponentName main=new ComponentName(p, p + ".Main");
            shadowOf(w.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(w.getPackageManager()).addIntentFilterForActivity(main,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        }
        // For any package other than WeCom, openApp returns false and starts nothing, even when
        // that package is installed and can be launched.
        assertEquals(false, call(w, "openApp", "com.other.app"));
        assertNull(shadowOf(w).getNextStartedActivity());
        assertEquals(true, call(w, "openApp", "com.tencent.wework"));
        assertEquals("com.tencent.wework", shadowOf(w).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test public void backGoesBackInHistoryAndACancelledLoginEndsTheApp() {
        WebActivity login=start();
        shadowOf(web(login)).setCanGoBack(true);
        // While the WebView has history, back calls goBack exactly once and keeps the activity
        // open.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web(login)).getGoBackInvocations());
        assertFalse(login.isFinishing());
        shadowOf(web(login)).setCanGoBack(false);
        // Without history, back on the login page sets RESULT_CANCELED; once back(login) hands
        // that result on, home finishes and the app ends.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        back(login);
        assertTrue(home.isFinishing());
    }
}
