package com.quarolio.machine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.quarolio.stubs.ErpServer;
import com.quarolio.stubs.Sensor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** An admin's approval from the approval page, against the stub ERP server. */
public class AdminApprovalTest extends PhoneTest {
    private static final String PAGE="https://erp.lan.example/srvapprove.html";
    private WebActivity w; private String token;

    /** A new admin with a bound fingerprint, on the approval page. */
    private void admin(String acc) throws Exception {
        w=portal(acc);
        token=Sess.token(w);
        String devtok=ErpServer.call("/api/bind", new JSONObject().put("token", token)).getString("devtok");
        call(w, "bind", devtok, acc);
        until(Sensor::waiting);
        Sensor.finger();
        until(() -> js(w).contains("cosdBioBindResult(true"));
        web(w).loadUrl(PAGE);
    }

    private String ticket() throws Exception {
        return ErpServer.call("/api/ticket", new JSONObject().put("token", token).put("purpose", "srv")).getString("ticket");
    }

    private void proof(String ticket, String tok) throws Exception {
        call(w, "adminBioProof", new JSONObject().put("origin", "https://erp.lan.example").put("ticket", ticket).put("token", tok).put("requestId", "r1").toString());
    }

    /** Waits for the flow's answer to the page. */
    private JSONObject result() throws Exception {
        until(() -> js(w).contains("cosdAdminBioResult("));
        String j=js(w);
        return new JSONObject(j.substring(j.indexOf("Result(") + 7, j.lastIndexOf(")}")));
    }

    @Test public void theFirstTimeEnrolsAKeyAndOnceTheComputerApprovesItTicketsAreApproved() throws Exception {
        admin("lee");
        String first=ticket();
        proof(first, token);
        until(Sensor::waiting);
        Sensor.finger();                                   // the signature
        until(() -> js(w).contains("\"stage\":\"unlock\"") && Sensor.waiting());
        Sensor.finger();                                   // the device check
        JSONObject r=result();
        assertTrue(r.getBoolean("pending"));
        assertFalse(r.getBoolean("ok"));
        String code=AdminBioKey.publicInfo("https://erp.lan.example", "lee").getString("fingerprint");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(code));
        assertTrue(ErpServer.call("/api/srv/mobile/approve", new JSONObject().put("token", token).put("code", code)).getBoolean("ok"));
        String second=ticket();
        web(w).loadUrl(PAGE + "?again");
        proof(second, token);
        until(Sensor::waiting);
        Sensor.finger();
        assertTrue(result().getBoolean("ok"));
        assertTrue(ErpServer.call("/api/ticket/state?ticket=" + second, null).getBoolean("approved"));
        assertFalse(ErpServer.call("/api/ticket/state?ticket=" + first, null).getBoolean("approved"));
    }

    @Test public void aSecondRequestWhileOneRunsIsBusyAndLeavingThePageEndsTheFlow() throws Exception {
        admin("max");
        String t=ticket();
        proof(t, token);
        until(Sensor::waiting);
        proof(t, token);
        assertTrue(result().getBoolean("busy"));
        web(w).loadUrl("https://erp.lan.example/portal");
        shadowOf(web(w)).getWebViewClient().doUpdateVisitedHistory(web(w), "https://erp.lan.example/portal", false);
        Sensor.finger();                                   // too late: nothing is signed or sent
        web(w).loadUrl(PAGE);
        proof(t, "bad");
        JSONObject r=result();
        assertFalse(r.optBoolean("busy"));
        assertEquals("登录已失效，请重新登录", r.getString("msg"));
        assertFalse(Sensor.waiting());
    }

    @Test public void aWrongTicketEndsWithTheServersMessageAndACancelIsSaid() throws Exception {
        admin("ned");
        proof("ab".repeat(32), token);
        assertEquals("二维码无效或已使用，请在电脑上重新生成", result().getString("msg"));
        assertFalse(Sensor.waiting());
        web(w).loadUrl(PAGE + "?2");
        proof(ticket(), token);
        until(Sensor::waiting);
        Sensor.cancel();
        assertEquals("已取消本次验证", result().getString("msg"));
    }
}
