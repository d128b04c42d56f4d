/*
 * Checks the plain helpers of AdminBioProtocol and AdminBioTransition without a device. It covers
 * which origins and pages are accepted, the exact form of tickets and challenges, the six-line
 * payload, key aliases per origin and account, begin key ids, and how a new prompt waits for the
 * last to close. TICKET is 64 hex characters of mixed case, and CHALLENGE is 43 characters drawn
 * from letters, digits, dash and underscore. The tests derive the invalid variants from these two.
 */
package com.quarolio.machine;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules that admin approval rests on. */
public class ProtocolTest {
    static final String TICKET="0123456789abcdef0123456789ABCDEF0123456789abcdef0123456789abcdef";
    static final String CHALLENGE="abcdefghijklmnopqrstuvwxyzABCDEFGHIJ-_01234";

    @Test public void onlyTheAppsOwnHostsOverHttpsAreTrusted() {
        // An upper-case host and the default port 443 are normalised away, leaving only the scheme
        // and host.
        assertEquals("https://erp.lan.example", AdminBioProtocol.trustedOrigin("https://ERP.lan.example:443/srvapprove.html"));
        assertEquals("https://erp.example", AdminBioProtocol.trustedOrigin("https://erp.example"));
        // Each of these gives the empty string: plain http, another port, user info, a host with
        // an extra suffix, a subdomain, and a string that is not a URL.
        for (String u : new String[]{"http://erp.example/", "https://erp.example:8443/", "https://a@erp.example/", "https://erp.example.evil/", "https://x.erp.example/", "::"})
            assertEquals(u, "", AdminBioProtocol.trustedOrigin(u));
    }

    @Test public void theApprovalPageIsOneExactPathOnATrustedHost() {
        assertTrue(AdminBioProtocol.isApprovalPage("https://erp.lan.example/srvapprove.html?t=1"));
        // A trailing slash or a percent-encoded letter in the path is refused, so the path is
        // matched as written, not decoded.
        assertFalse(AdminBioProtocol.isApprovalPage("https://erp.lan.example/srvapprove.html/"));
        assertFalse(AdminBioProtocol.isApprovalPage("https://erp.lan.example/%73rvapprove.html"));
        assertFalse(AdminBioProtocol.isApprovalPage("https://erp.other.example/srvapprove.html"));
    }

    @Test public void ticketsAndChallengesHaveOneForm() {
        assertTrue(AdminBioProtocol.validTicket(TICKET));
        // Dropping one character leaves 63, and replacing a with g adds a non-hex letter. Both
        // forms are refused.
        assertFalse(AdminBioProtocol.validTicket(TICKET.substring(1)));
        assertFalse(AdminBioProtocol.validTicket(TICKET.replace('a', 'g')));
        assertTrue(AdminBioProtocol.validChallenge(CHALLENGE));
        // An added = sign makes an otherwise valid challenge invalid.
        assertFalse(AdminBioProtocol.validChallenge(CHALLENGE + "="));
    }

    @Test public void thePayloadIsSixLinesAndRefusesWhatWouldChangeThem() {
        // The payload is a fixed tag, then the challenge, ticket, origin, account and last
        // argument, joined by newlines with none at the end.
        assertEquals("COSD-SRV-BIO-V1\n" + CHALLENGE + "\n" + TICKET + "\nhttps://erp.example\nann\nsqlai",
            AdminBioProtocol.payload(CHALLENGE, TICKET, "https://erp.example", "ann", "sqlai"));
        // Each row breaks one field: an origin with a trailing slash, an account with a newline,
        // an empty account, root as the last field, or a short challenge.
        String[][] bad={{CHALLENGE, TICKET, "https://erp.example/", "ann", "srv"}, {CHALLENGE, TICKET, "https://erp.example", "a\nb", "srv"},
            {CHALLENGE, TICKET, "https://erp.example", "", "srv"}, {CHALLENGE, TICKET, "https://erp.example", "ann", "root"}, {"x", TICKET, "https://erp.example", "ann", "srv"}};
        for (String[] b : bad)
            assertThrows(IllegalArgumentException.class, () -> AdminBioProtocol.payload(b[0], b[1], b[2], b[3], b[4]));
    }

    @Test public void anAliasIsPerOriginAndAccountIgnoringTheAccountsCase() throws Exception {
        String a=AdminBioProtocol.alias("https://erp.example", "Ann");
        // The alias is a fixed prefix and 64 lower-case hex characters. The account's case does
        // not change it, but the origin does.
        assertTrue(a.matches("minghui_admin_bio_v2_[0-9a-f]{64}"));
        assertEquals(a, AdminBioProtocol.alias("https://erp.example", "ann"));
        assertNotEquals(a, AdminBioProtocol.alias("https://erp.lan.example", "ann"));
        // An origin that trustedOrigin would not accept, or an account holding a carriage return,
        // throws instead of giving an alias.
        assertThrows(IllegalArgumentException.class, () -> AdminBioProtocol.alias("https://erp.company.example", "ann"));
        assertThrows(IllegalArgumentException.class, () -> AdminBioProtocol.alias("https://erp.example", "a\rb"));
    }

    @Test public void aBeginKeyIdMustBeLowercaseHex() throws Exception {
        String id="ab".repeat(32);
        // A key id of 64 lower-case hex characters is returned as is. The same id in upper case
        // throws IllegalStateException.
        assertEquals(id, AdminBioProtocol.prepareBeginKey(key(id)));
        assertThrows(IllegalStateException.class, () -> AdminBioProtocol.prepareBeginKey(key(id.toUpperCase())));
    }

    private static AdminBioProtocol.BeginKey key(String id) {
        return new AdminBioProtocol.BeginKey() { public void ensureExists() {} public String keyId() { return id; } };
    }

    /** Runs the posted steps in order, as the main looper would. */
    private static List<String> transition(AdminBioTransition.State s) {
        // q takes the place of the main looper's queue. The loop runs steps first-in first-out,
        // including steps that earlier steps post, until none remain.
        List<Runnable> q=new ArrayList<>();
        List<String> out=new ArrayList<>();
        // The post callback ignores its delay argument, so each retry runs straight after the one
        // before.
        AdminBioTransition.afterDismissed((r, d) -> q.add(r), s, () -> out.add("next"), out::add);
        while (!q.isEmpty()) q.remove(0).run();
        return out;
    }

    @Test public void theNextPromptWaitsThirtyChecksAtMostForTheLastToClose() {
        int[] checks={0};
        List<String> out=transition(new AdminBioTransition.State() {
            // settled turns true only on the 31st check. The transition stops after 30 and reports
            // that the last window has not closed.
            public boolean settled() { return ++checks[0] > 30; }
            public boolean valid() { return true; }
        });
        assertEquals(List.of("上一次指纹／人脸窗口尚未关闭，请重新准备验证"), out);
        assertEquals(30, checks[0]);
        checks[0]=0;
        assertEquals(List.of("next"), transition(new AdminBioTransition.State() {
            // True on exactly the 30th check is still within the limit, so the next step runs.
            public boolean settled() { return ++checks[0] == 30; }
            public boolean valid() { return true; }
        }));
        // A state that is settled but no longer valid ends with the left-the-page message instead
        // of the next step.
        assertEquals(List.of("验证页面已离开，请重新扫码"), transition(new AdminBioTransition.State() {
            public boolean settled() { return true; }
            public boolean valid() { return false; }
        }));
        assertEquals(List.of("无法切换到设备绑定验证，请重新准备验证"), transition(new AdminBioTransition.State() {
            // An exception from settled is caught and turned into its own message rather than
            // passed on.
            public boolean settled() throws Exception { throw new IllegalStateException("Activity state saved"); }
            public boolean valid() { return true; }
        }));
    }
}
