/*
 * Drives fingerprint binding through the page's CosdApp bridge. Each test logs an account in and
 * has the server issue a device token for that session. It then calls bridge methods while the
 * sensor is answered with a finger or a cancel. Results come back only as script the activity
 * evaluates on the page, so each check compares the last evaluated script with the exact callback
 * text. The key store stub can report a changed enrolment, which voids a binding already stored.
 */
package com.quarolio.machine;

import static org.junit.Assert.*;

import com.quarolio.stubs.AndroidKeyStoreStub;
import com.quarolio.stubs.ErpServer;
import com.quarolio.stubs.Sensor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BioTest extends PhoneTest {
    /** The portal of a new account, and the device token that the server binds to it. */
    private WebActivity w; private String devtok;

    private void portalWithBinding(String acc) throws Exception {
        w=portal(acc);
        // The bind endpoint returns devtok for this session's token. The tests pass it to bind and
        // expect verifyBio to hand the same value back.
        devtok=ErpServer.call("/api/bind", new JSONObject().put("token", Sess.token(w))).getString("devtok");
    }

    /** Runs a bridge call that prompts, answers the prompt, and waits for the page's answer. */
    private void prompt(String name, boolean finger, String answer, Object... args) throws Exception {
        call(w, name, args);
        // Answering before a prompt is open would reach nothing, so this waits for the sensor to
        // be waiting first.
        until(Sensor::waiting);
        if (finger) Sensor.finger(); else Sensor.cancel();
        // The page's answer arrives later, and js(w) holds only the last evaluated script, so the
        // expected callback must match the activity's try/catch wrapper character for character.
        until(() -> ("try{" + answer + "}catch(e){}").equals(js(w)));
    }

    @Test public void aFingerBindsTheDeviceTokenAndAnotherGivesItBack() throws Exception {
        portalWithBinding("cal");
        assertEquals(true, call(w, "canBio"));
        prompt("bind", true, "cosdBioBindResult(true,'')", devtok, "cal");
        assertEquals(true, call(w, "isBound"));
        assertEquals("cal", call(w, "boundAcc"));
        prompt("verifyBio", true, "cosdBioVerifyResult(true,'" + devtok + "','')");
        call(w, "unbind");
        assertEquals(false, call(w, "isBound"));
    }

    @Test public void aCancelledPromptStoresNothingAndSaysSo() throws Exception {
        portalWithBinding("dan");
        prompt("bind", false, "cosdBioBindResult(false,'已取消本次验证')", devtok, "dan");
        assertEquals(false, call(w, "isBound"));
        prompt("bind", true, "cosdBioBindResult(true,'')", devtok, "dan");
        prompt("verifyBio", false, "cosdBioVerifyResult(false,'','已取消本次验证')");
    }

    @Test public void verifyNeedsABindingAndABindingThatBiometricChangesVoided() throws Exception {
        portalWithBinding("eve");
        // With no binding, verifyBio fails at once without opening a prompt, so prompt cannot be
        // used here and the sensor stays idle.
        call(w, "verifyBio");
        assertEquals("try{cosdBioVerifyResult(false,'','本机还没有绑定指纹，请先绑定')}catch(e){}", js(w));
        assertFalse(Sensor.waiting());
        prompt("bind", true, "cosdBioBindResult(true,'')", devtok, "eve");
        AndroidKeyStoreStub.enrollmentChanged();
        call(w, "verifyBio");
        assertEquals("try{cosdBioVerifyResult(false,'','指纹／人脸已变更，请重新绑定')}catch(e){}", js(w));
        assertEquals(false, call(w, "isBound"));
    }

    @Test public void aFinishedBindingWaitingForReviewLogsOut() throws Exception {
        w=portal("fay");
        // A value of 1 means the binding waits for review. The activity clears the session, shows
        // a toast and finishes, and HomeActivity then reopens the login screen.
        call(w, "bindFinished", 1);
        assertEquals("绑定已提交，等管理员审核通过后，开 APP 按指纹登录", ShadowToast.getTextOfLatestToast());
        assertEquals("", Sess.json(w));
        assertTrue(w.isFinishing());
        back(w);
        assertEquals("login", next(home).getIntent().getStringExtra("mode"));
    }
}
