package com.quarolio.machine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.quarolio.stubs.AndroidKeyStoreStub;
import com.quarolio.stubs.ErpServer;
import com.quarolio.stubs.Sensor;

import java.lang.reflect.Method;
import androidx.core.content.FileProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The phone (Robolectric with the stand-ins in stubs/) and the app on it, from HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    protected Activity home;
    private final List<ServiceController<?>> services=new ArrayList<>();

    @Before public void boot() throws Exception {
        AndroidKeyStoreStub.install();
        Sensor.install(RuntimeEnvironment.getApplication());
        // the camera was allowed before: WebActivity asks for it on start otherwise
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ErpServer.start();
        HomeActivity.BASE="https://erp.lan.example";
        // FileProvider keeps the paths of the last test's data folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After public void end() { for (ServiceController<?> s : services) s.destroy(); }

    /** Starts the app: the screen it opens. */
    protected WebActivity start() { home=Robolectric.buildActivity(HomeActivity.class).setup().get(); return (WebActivity) next(home); }

    /** The activity that a screen started last, created and resumed. */
    @SuppressWarnings("unchecked")
    protected static Activity next(Activity from) {
        Intent it=shadowOf(from).getNextStartedActivity();
        try { return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(it.getComponent().getClassName()), it).setup().get(); }
        catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    /** Hands a finished screen's result back to HomeActivity. */
    protected void back(Activity done) {
        shadowOf(home).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Starts the services that HomeActivity asked for. */
    protected <T extends Service> T service(Class<T> c, Intent it) {
        ServiceController<T> s=Robolectric.buildService(c, it).create().startCommand(0, 1);
        services.add(s);
        return s.get();
    }

    /** A new account logged in through the login page: the portal that opens. */
    protected WebActivity portal(String acc) throws Exception {
        WebActivity login=start();
        call(login, "loginDone", ErpServer.call("/api/login", new JSONObject().put("acc", acc)).toString());
        back(login);
        WebActivity portal=(WebActivity) next(home);
        Intent push=shadowOf(home).getNextStartedService();
        if (push != null) service(PushService.class, push);
        return portal;
    }

    protected static WebView web(WebActivity a) { return ReflectionHelpers.getField(a, "web"); }

    /** Calls the page's CosdApp bridge, as the page's script would. */
    protected static Object call(WebActivity a, String name, Object... args) throws Exception {
        Object bridge=shadowOf(web(a)).getJavascriptInterface("CosdApp");
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) { m.setAccessible(true); return m.invoke(bridge, args); }
        throw new NoSuchMethodException(name);
    }

    protected static String js(WebActivity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    /** Runs the main thread, 100 ms of its clock a step, until the condition holds, while other threads work. */
    protected static void until(BooleanSupplier c) throws InterruptedException {
        for (long end=System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (c.getAsBoolean()) return;
        }
        assertTrue("timed out", c.getAsBoolean());
    }
}
