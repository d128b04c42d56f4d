/*
 * Stand-in for the company's ERP server, which can't be had here. It keeps its state in memory and
 * serves HTTPS on port 443 of this machine under the app's host names (stubs/hosts and the trust
 * store that pom.xml makes point them here). Every reply is JSON unless it says otherwise; a
 * refusal is {"ok":false,"msg":...}. POST bodies are JSON.
 *
 * The computer's side and the server's own pages:
 *   POST /api/login {acc}                      -> {ok, token, acc, name}: the session JSON
 *   POST /api/bind {token}                     -> {ok, devtok}: the device binding for CosdApp.bind
 *   POST /api/ticket {token, purpose}          -> {ok, ticket}: srv, webupdate or sqlai
 *   POST /api/srv/mobile/approve {token, code} -> {ok}: approves an enrolled key by its check code
 *   GET  /api/ticket/state?ticket=             -> {ok, approved}
 * Admin approval from the phone (AdminBioFlow):
 *   POST /api/srv/mobile/begin {token, ticket, devhash, keyid} -> {ok, account, origin, purpose, ticket,
 *        challenge, payload, needEnroll | keyid}
 *   POST /api/srv/mobile/enroll {token, ticket, challenge, keyid, x, y, signature, devtok} -> {ok}: key pending
 *   POST /api/srv/mobile/confirm {token, ticket, challenge, keyid, signature} -> {ok, msg}: ticket approved
 * Invitations (PushService):
 *   POST /api/inv/start {token, to, kind, av, ra, id} -> {ok, key}: the caller invites account "to"
 *   POST /api/inv/end {token, key}             -> {ok}: the caller ends it
 *   GET  /api/inv/wait?token=&v=               -> {ok, v, list}: at once when v is not the version, else after 20 s
 *   POST /api/inv/decline {token, key}         -> {ok}
 *   GET  /api/inv/state?key=                   -> {ok, state}: ringing, declined, ended
 *   POST /api/ava/set {token, img}             -> {ok}: the account's avatar, base64
 *   GET  /api/ava/img?id=&token=               -> the avatar image, or 404
 * Remote assistance (RaShareService):
 *   POST /api/ra/open {sid, acc}               -> {ok}: the admin opens session sid with account acc
 *   POST /api/ra/frame?sid=&token= (image bytes, maybe none) -> {ok, marks} or {ok:false, end:true, msg}
 *   POST /api/ra/mark {sid, x, y, r}           -> {ok}: the admin's mark, fractions of the frame
 *   POST /api/ra/end {sid}                     -> {ok}
 *   GET  /api/ra/last?sid=                     -> the last frame, or 404
 */
package com.quarolio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ErpServer {
    static final class Acc {
        final String name; String devHash=""; byte[] avatar;
        String keyId=""; PublicKey key;                         // the approved admin key
        final Map<String, Object[]> pending=new HashMap<>();   // check code -> {keyid, key}
        final Map<String, JSONObject> invs=new LinkedHashMap<>();
        int ver;
        Acc(String name) { this.name=name; }
    }
    static final class Ticket { final String acc, purpose; boolean approved; Ticket(String a, String p) { acc=a; purpose=p; } }
    static final class Challenge { final String acc, ticket, payload; Challenge(String a, String t, String p) { acc=a; ticket=t; payload=p; } }
    static final class Ra { final String acc; byte[] last; boolean ended; final JSONArray marks=new JSONArray(); Ra(String a) { acc=a; } }

    private final Map<String, Acc> accs=new HashMap<>();
    private final Map<String, String> tokens=new HashMap<>();
    private final Map<String, Ticket> tickets=new HashMap<>();
    private final Map<String, Challenge> challenges=new HashMap<>();
    private final Map<String, String> invTo=new HashMap<>(), invState=new HashMap<>();
    private final Map<String, Ra> ras=new HashMap<>();
    private final SecureRandom rnd=new SecureRandom();

    /** Starts the server once for this JVM, whichever class loader asks. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("erp.stub") != null) return;
        String store=System.getProperty("javax.net.ssl.trustStore");
        char[] pass=System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyManagerFactory kmf=KeyManagerFactory.getInstance("SunX509");
        kmf.init(KeyStore.getInstance(new File(store), pass), pass);
        SSLContext ssl=SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s=HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ErpServer erp=new ErpServer();
        s.createContext("/", erp::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t=new Thread(r, "erp-stub"); t.setDaemon(true); return t; }));
        s.start();
        System.setProperty("erp.stub", "on");
    }

    private void handle(HttpExchange ex) {
        try {
            Map<String, String> q=new HashMap<>();
            String raw=ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int p=kv.indexOf('=');
                if (p > 0) q.put(kv.substring(0, p), URLDecoder.decode(kv.substring(p + 1), "UTF-8"));
            }
            byte[] body=read(ex.getRequestBody());
            String path=ex.getRequestURI().getPath();
            if (path.equals("/api/inv/wait")) { reply(ex, 200, "application/json", invWait(q).toString().getBytes(StandardCharsets.UTF_8)); return; }
            Object r;
            synchronized (this) {
                if (path.equals("/api/ra/frame")) r=raFrame(q, body);
                else if (path.equals("/api/ava/img")) r=avatar(q);
                else if (path.equals("/api/ra/last")) { Ra ra=ras.get(q.get("sid")); r=ra == null ? null : ra.last; }
                else r=api(path, q, body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)), ex.getRequestHeaders().getFirst("Host"));
            }
            if (r instanceof byte[]) reply(ex, 200, "application/octet-stream", (byte[]) r);
            else if (r == null) reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else reply(ex, 200, "application/json", r.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try { reply(ex, 200, "application/json", no("服务器错误：" + e).toString().getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream o=new ByteArrayOutputStream();
        byte[] b=new byte[8192]; int n;
        while ((n=in.read(b)) > 0) o.write(b, 0, n);
        return o.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] b) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o=ex.getResponseBody()) { o.write(b); }
    }

    private static JSONObject no(String msg) throws Exception { return new JSONObject().put("ok", false).put("msg", msg); }
    private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

    private String random(int bytes) { byte[] b=new byte[bytes]; rnd.nextBytes(b); return hex(b); }
    private static String hex(byte[] b) { StringBuilder s=new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x & 255)); return s.toString(); }
    private static String sha256(byte[] b) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(b)); }
    private Acc acc(String token) { String a=token == null ? null : tokens.get(token); return a == null ? null : accs.get(a); }

    private Object api(String path, Map<String, String> q, JSONObject in, String host) throws Exception {
        Acc a=acc(in.optString("token", null));
        switch (path) {
            case "/api/login": {
                String name=in.optString("acc");
                if (name.isEmpty()) return no("请输入账号");
                accs.putIfAbsent(name, new Acc(name));
                String t=random(16);
                tokens.put(t, name);
                return ok().put("token", t).put("acc", name).put("name", name);
            }
            case "/api/ticket/state": {
                Ticket t=tickets.get(q.get("ticket"));
                return t == null ? no("没有这个二维码") : ok().put("approved", t.approved);
            }
            case "/api/ra/open": {
                ras.put(in.optString("sid"), new Ra(in.optString("acc")));
                return ok();
            }
            case "/api/ra/mark": {
                Ra ra=ras.get(in.optString("sid"));
                if (ra == null) return no("没有这个协助会话");
                ra.marks.put(new JSONObject().put("x", in.optDouble("x")).put("y", in.optDouble("y")).put("r", in.optDouble("r")));
                return ok();
            }
            case "/api/ra/end": {
                Ra ra=ras.get(in.optString("sid"));
                if (ra != null) ra.ended=true;
                return ok();
            }
            case "/api/inv/state":
                return ok().put("state", invState.getOrDefault(q.get("key"), "none"));
        }
        if (a == null) return no("登录已失效，请重新登录");
        switch (path) {
            case "/api/bind": {
                String dev=random(24);
                a.devHash=sha256(dev.getBytes(StandardCharsets.UTF_8));
                return ok().put("devtok", dev);
            }
            case "/api/ticket": {
                String p=in.optString("purpose", "srv");
                if (!p.equals("srv") && !p.equals("webupdate") && !p.equals("sqlai")) return no("用途不正确");
                String t=random(32);
                tickets.put(t, new Ticket(a.name, p));
                return ok().put("ticket", t);
            }
            case "/api/srv/mobile/approve": {
                Object[] k=a.pending.remove(in.optString("code"));
                if (k == null) return no("核对码不正确");
                a.keyId=(String) k[0]; a.key=(PublicKey) k[1];
                return ok();
            }
            case "/api/srv/mobile/begin": return begin(a, in, host);
            case "/api/srv/mobile/enroll": return enroll(a, in);
            case "/api/srv/mobile/confirm": return confirm(a, in);
            case "/api/ava/set": a.avatar=Base64.getDecoder().decode(in.optString("img")); return ok();
            case "/api/inv/start": {
                Acc to=accs.get(in.optString("to"));
                if (to == null) return no("没有这个账号");
                String key=random(8);
                to.invs.put(key, new JSONObject().put("key", key).put("id", in.optString("id", key)).put("from", a.name).put("fromAcc", a.name)
                    .put("kind", in.optString("kind", "call")).put("av", in.optString("av", "v")).put("ra", in.optBoolean("ra")));
                invTo.put(key, to.name); invState.put(key, "ringing");
                changed(to);
                return ok().put("key", key);
            }
            case "/api/inv/end": return invGone(in.optString("key"), "ended");
            case "/api/inv/decline": return invGone(in.optString("key"), "declined");
        }
        return null;
    }

    private Object invGone(String key, String state) throws Exception {
        Acc to=accs.get(invTo.get(key));
        if (to == null || to.invs.remove(key) == null) return no("邀请已结束");
        invState.put(key, state);
        changed(to);
        return ok();
    }

    private void changed(Acc to) { to.ver++; notifyAll(); }

    private JSONObject invWait(Map<String, String> q) throws Exception {
        long until=System.currentTimeMillis() + 20_000;
        synchronized (this) {
            Acc a=acc(q.get("token"));
            if (a == null) return no("登录已失效，请重新登录");
            for (long left; String.valueOf(a.ver).equals(q.get("v")) && (left=until - System.currentTimeMillis()) > 0;) wait(left);
            return ok().put("v", String.valueOf(a.ver)).put("list", new JSONArray(a.invs.values()));
        }
    }

    private Object avatar(Map<String, String> q) {
        Acc who=accs.get(q.get("id"));
        return acc(q.get("token")) == null || who == null ? null : who.avatar;
    }

    private Object raFrame(Map<String, String> q, byte[] body) throws Exception {
        Ra ra=ras.get(q.get("sid"));
        Acc a=acc(q.get("token"));
        if (ra == null || ra.ended) return no("协助已结束").put("end", true);
        if (a == null || !a.name.equals(ra.acc)) return no("这不是你的协助会话");
        if (body.length > 0) ra.last=body;
        return ok().put("marks", ra.marks);
    }

    private static String payload(String challenge, String ticket, String origin, String acc, String purpose) {
        return "COSD-SRV-BIO-V1\n" + challenge + "\n" + ticket + "\n" + origin + "\n" + acc + "\n" + purpose;
    }

    private JSONObject begin(Acc a, JSONObject in, String host) throws Exception {
        Ticket t=tickets.get(in.optString("ticket"));
        if (t == null || t.approved || !t.acc.equals(a.name)) return no("二维码无效或已使用，请在电脑上重新生成");
        if (a.devHash.isEmpty() || !a.devHash.equals(in.optString("devhash"))) return no("这台手机不是该账号绑定的设备");
        byte[] c=new byte[32];
        rnd.nextBytes(c);
        String challenge=Base64.getUrlEncoder().withoutPadding().encodeToString(c);
        String origin="https://" + host.replaceAll(":443$", "").toLowerCase();
        String ticket=in.optString("ticket");
        String payload=payload(challenge, ticket, origin, a.name, t.purpose);
        challenges.put(challenge, new Challenge(a.name, ticket, payload));
        JSONObject r=ok().put("account", a.name).put("origin", origin).put("purpose", t.purpose).put("ticket", ticket)
            .put("challenge", challenge).put("payload", payload);
        return a.keyId.isEmpty() ? r.put("needEnroll", true) : r.put("keyid", a.keyId);
    }

    /** The challenge, once: it must be for this account and ticket. */
    private Challenge take(Acc a, JSONObject in) {
        Challenge c=challenges.remove(in.optString("challenge"));
        return c == null || !c.acc.equals(a.name) || !c.ticket.equals(in.optString("ticket")) ? null : c;
    }

    private static boolean verify(PublicKey key, String payload, String sig) throws Exception {
        Signature s=Signature.getInstance("SHA256withECDSA");
        s.initVerify(key);
        s.update(payload.getBytes(StandardCharsets.UTF_8));
        try { return s.verify(Base64.getUrlDecoder().decode(sig)); } catch (Exception e) { return false; }
    }

    private JSONObject enroll(Acc a, JSONObject in) throws Exception {
        Challenge c=take(a, in);
        if (c == null) return no("验证已过期，请重新扫码");
        if (!a.devHash.equals(sha256(in.optString("devtok").getBytes(StandardCharsets.UTF_8)))) return no("设备绑定不一致");
        String xs=in.optString("x"), ys=in.optString("y");
        if (!xs.matches("[0-9a-f]{64}") || !ys.matches("[0-9a-f]{64}")) return no("公钥格式不正确");
        byte[] point=new byte[64];
        for (int i=0; i < 64; i++) point[i]=(byte) Integer.parseInt((xs + ys).substring(2 * i, 2 * i + 2), 16);
        String keyId=sha256(point);
        if (!keyId.equals(in.optString("keyid"))) return no("公钥标识不一致");
        AlgorithmParameters p=AlgorithmParameters.getInstance("EC");
        p.init(new ECGenParameterSpec("secp256r1"));
        PublicKey key=KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
            new ECPoint(new BigInteger(xs, 16), new BigInteger(ys, 16)), p.getParameterSpec(ECParameterSpec.class)));
        if (!verify(key, c.payload, in.optString("signature"))) return no("签名不正确");
        a.pending.put(keyId.substring(0, 16), new Object[]{keyId, key});
        return ok();
    }

    private JSONObject confirm(Acc a, JSONObject in) throws Exception {
        Challenge c=take(a, in);
        if (c == null) return no("验证已过期，请重新扫码");
        if (a.key == null || !a.keyId.equals(in.optString("keyid"))) return no("本机验证密钥未获批准");
        if (!verify(a.key, c.payload, in.optString("signature"))) return no("签名不正确");
        tickets.get(c.ticket).approved=true;
        return ok().put("msg", "本次管理员验证通过");
    }

    /** A small client for the computer's side: POST of a JSON body, or GET with none. */
    public static JSONObject call(String path, JSONObject body) throws Exception {
        java.net.HttpURLConnection c=(java.net.HttpURLConnection) new java.net.URL("https://erp.lan.example" + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o=c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in=c.getInputStream()) { return new JSONObject(new String(read(in), StandardCharsets.UTF_8)); }
    }

    /** The bytes of a GET, or null on 404. */
    public static byte[] fetch(String path) throws Exception {
        java.net.HttpURLConnection c=(java.net.HttpURLConnection) new java.net.URL("https://erp.lan.example" + path).openConnection();
        if (c.getResponseCode() != 200) return null;
        try (InputStream in=c.getInputStream()) { return read(in); }
    }
}
