/*
 * Covers screen sharing for remote assistance. The page calls raShare, and the app asks for media
 * projection consent. A granted answer starts RaShareService, which sends screen frames to the
 * server and, when overlays are allowed, draws the admin's marks. raSharing reports which session
 * is shared, and raStop ends it. The server can also end a session itself. A refused consent tells
 * the page and starts nothing.
 */
package com.quarolio.machine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.quarolio.stubs.ErpServer;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Remote assistance from the page BASE/ra?id=s1. */
public class RaTest extends PhoneTest {
    private WebActivity w;

    /** raShare(sid) on the page, and the consent's answer: the service it starts. */
    private RaShareService share(String acc, String sid, boolean overlay) throws Exception {
        w=portal(acc);
        // The server opens the session and the page loads its ra address before raShare, as in a
        // real visit.
        ErpServer.call("/api/ra/open", new JSONObject().put("sid", sid).put("acc", acc));
        web(w).loadUrl("https://erp.lan.example/ra?id=" + sid);
        // Sets whether the app may draw over other apps. The marks overlay needs this, and only
        // the marks test allows it.
        ShadowSettings.setCanDrawOverlays(overlay);
        call(w, "raShare", sid);
        Intent consent=shadowOf(w).getNextStartedActivityForResult().intent;
        Bundle b=new Bundle();
        // The consent result must carry a binder under the projection extra key, so an empty
        // Binder fills it.
        b.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        shadowOf(w).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtras(b));
        // The service the consent starts is built through PhoneTest.service, so the test's
        // teardown destroys it.
        return service(RaShareService.class, shadowOf(w.getApplication()).getNextStartedService());
    }

    @Test public void aGrantedConsentSharesFramesOfTheScreenUntilRaStop() throws Exception {
        RaShareService s=share("pam", "s1", false);
        assertEquals(true, call(w, "raSharing", "s1"));
        // raSharing is true only for the id of the session being shared.
        assertEquals(false, call(w, "raSharing", "s2"));
        // Frames reach the server from another thread, so this polls until one is stored and
        // treats failed fetches as not yet.
        until(() -> { try { return ErpServer.fetch("/api/ra/last?sid=s1") != null; } catch (Exception e) { return false; } });
        assertNotNull(ImageIO.read(new ByteArrayInputStream(ErpServer.fetch("/api/ra/last?sid=s1"))));
        call(w, "raStop");
        assertEquals(RaShareService.class.getName(), shadowOf(w.getApplication()).getNextStoppedService().getComponent().getClassName());
        s.onDestroy();                                   // as the system does on stopService
        assertEquals(false, call(w, "raSharing", "s1"));
    }

    @Test public void theAdminsMarksShowAsRedCirclesAndTheServerCanEndTheSession() throws Exception {
        RaShareService s=share("quin", "s3", true);
        // Mark positions and radius are sent as fractions of the screen.
        ErpServer.call("/api/ra/mark", new JSONObject().put("sid", "s3").put("x", 0.5).put("y", 0.25).put("r", 0.1));
        View marks=ReflectionHelpers.getField(s, "marks");
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(s.getSystemService(WindowManager.class))).getViews().contains(marks));
        // At 200×400, x 0.5 and y 0.25 give a centre of (100, 100), and r 0.1 × 200 gives a radius
        // of 20.
        marks.layout(0, 0, 200, 400);
        Canvas c=new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888));
        // The mark reaches the view asynchronously, so the view is redrawn until a circle appears.
        until(() -> { marks.draw(c); return shadowOf(c).hasDrawnCircle(); });
        assertEquals(100, shadowOf(c).getDrawnCircle(0).centerX, 0.01);
        assertEquals(100, shadowOf(c).getDrawnCircle(0).centerY, 0.01);
        assertEquals(20, shadowOf(c).getDrawnCircle(0).radius, 0.01);
        ErpServer.call("/api/ra/end", new JSONObject().put("sid", "s3"));
        // Ending the session on the server makes the service stop itself.
        until(() -> shadowOf(s).isStoppedBySelf());
    }

    @Test public void aRefusedConsentTellsThePage() throws Exception {
        w=portal("rex");
        call(w, "raShare", "s4");
        shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The refusal clears STREAM and re-renders, and this script is wrapped twice in try/catch.
        assertEquals("try{try{STREAM=null;render();}catch(e){}}catch(e){}", js(w));
        assertNull(shadowOf(w.getApplication()).getNextStartedService());
    }
}
