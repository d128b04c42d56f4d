/*
 * Runs one phone-side administrator approval after a QR scan. start checks the scanned event
 * against the open page and the bound device, then begin posts to the server's begin endpoint. It
 * checks the reply, has the user sign the server payload with a biometric-backed key, and then
 * either confirms the signature or, when the server asks for enrollment, runs a second biometric
 * check and submits the new key for approval on the computer. Server calls run on a worker thread
 * and report back on the UI thread. The finished flag and result are the single terminal point:
 * after result runs, every late callback, prompt, reply or timeout is ignored.
 */
package com.quarolio.machine;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class AdminBioFlow {
    /**
     * Polled before each progress update, before each request and before each reply is delivered;
     * returning false ends the flow with the "page left" message instead of continuing.
     */
    public interface Guard { boolean valid(); }

    public interface Callback {
        /**
         * No-op by default; the private progress only forwards while the flow is unfinished and
         * the guard is valid.
         */
        default void progress(String stage, String message) {}
        /**
         * Reached at most once per flow through the private result; pending is true only after a
         * successful enrollment submission.
         */
        void result(boolean ok, boolean pending, String message);
    }

    private final FragmentActivity activity;
    private final String origin;
    private final String ticket;
    private final String token;
    private final Guard guard;
    private final Callback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The biometric prompt currently on screen, recorded by the sign and BioLogin hooks so that
     * result can cancel it.
     */
    private BiometricPrompt activePrompt;
    /**
     * Set once by result; the asynchronous callbacks below test it so that anything arriving after
     * the end does nothing.
     */
    private boolean finished;
    /**
     * Runs 100 seconds after construction unless result has already run, because result clears
     * every message queued on main.
     */
    private final Runnable timeout = () -> result(false, false,
            "本次验证长时间未收到完成结果，请查看电脑状态并重新扫码");

    private AdminBioFlow(FragmentActivity activity, String origin, String ticket,
                         String token, Guard guard, Callback callback) {
        this.activity = activity;
        this.origin = origin;
        this.ticket = ticket;
        this.token = token;
        this.guard = guard;
        this.callback = callback;
        // Armed in the constructor, so the deadline covers the whole flow, including both prompts
        // and every network round trip.
        main.postDelayed(timeout, 100_000);
    }

    /**
     * Validates synchronously. On failure it reports straight through callback, since no flow
     * object exists yet, and returns null. On success begin is deferred to a main-looper post, so
     * the caller holds the instance, and can cancel, before any callback fires.
     */
    public static AdminBioFlow start(FragmentActivity activity, String event,
                                     String currentUrl, Guard guard, Callback callback) {
        try {
            // Absent keys become empty strings, and these then fail the checks below.
            JSONObject object = new JSONObject(event);
            String origin = object.optString("origin");
            String ticket = object.optString("ticket");
            String token = object.optString("token");
            // The origin must match the trusted origin of both the open page and
            // HomeActivity.BASE, and the token must be 1 to 4096 characters long; any mismatch
            // throws into the outer catch.
            if (!AdminBioProtocol.isApprovalPage(currentUrl)
                    || !origin.equals(AdminBioProtocol.trustedOrigin(currentUrl))
                    || !origin.equals(AdminBioProtocol.trustedOrigin(HomeActivity.BASE))
                    || !AdminBioProtocol.validTicket(ticket)
                    || token.isEmpty() || token.length() > 4096) {
                throw new IllegalArgumentException("只允许在云帆 ERP 专属管理员扫码验证页使用");
            }
            // Refuses to continue unless a strong biometric key is usable and a bound device token
            // and account already exist.
            if (!AdminBioKey.available(activity))
                throw new IllegalStateException("这台手机没有可用的强指纹／人脸验证，不能改用锁屏密码");
            if (!BioAuth.hasToken(activity) || BioAuth.boundAcc(activity).isEmpty())
                throw new IllegalStateException("请先绑定并审核通过本机云帆 APP 指纹设备");
            AdminBioFlow flow = new AdminBioFlow(activity, origin, ticket, token, guard, callback);
            flow.main.post(() -> {
                // Skips begin if cancel or the timeout has already ended the flow.
                if (flow.finished) return;
                try { flow.begin(); }
                catch (Exception error) {
                    flow.result(false, false, error.getMessage() == null ? "无法启动本机验证" : error.getMessage());
                }
            });
            return flow;
        } catch (Exception error) {
            callback.result(false, false,
                    error.getMessage() == null ? "无法启动本机验证" : error.getMessage());
            return null;
        }
    }

    /**
     * Safe to call repeatedly, because result ignores every call after the first.
     */
    public void cancel() { result(false, false, "验证页面已离开，请重新扫码"); }

    /**
     * finished is set before the prompt is cancelled, so a fail callback triggered by the
     * cancellation finds the flow finished and returns.
     */
    private void result(boolean ok, boolean pending, String message) {
        if (finished) return;
        finished = true;
        // Drops the timeout, a queued begin, and any pending afterPromptDismissed retries posted
        // on main.
        main.removeCallbacksAndMessages(null);
        if (activePrompt != null) {
            try { activePrompt.cancelAuthentication(); } catch (Exception ignored) {}
            activePrompt = null;
        }
        callback.result(ok, pending, message == null ? "" : message);
    }

    private void progress(String stage, String message) {
        if (!finished && guard.valid()) callback.progress(stage, message);
    }

    /**
     * Holds back next until the fragment manager no longer holds a biometric fragment, so a new
     * prompt never opens while the previous one is still being removed. Retries are posted on
     * main, so result's queue clearing stops them; any failure message is routed to result.
     */
    private void afterPromptDismissed(Runnable next) {
        AdminBioTransition.afterDismissed((runnable, delay) -> main.postDelayed(runnable, delay),
                new AdminBioTransition.State() {
                    @Override public boolean valid() {
                        return !finished && guard.valid()
                                && !activity.isFinishing() && !activity.isDestroyed();
                    }

                    @Override public boolean settled() {
                        FragmentManager manager = activity.getSupportFragmentManager();
                        // Throws rather than running pending transactions after the activity's
                        // state has been saved.
                        if (manager.isStateSaved()) throw new IllegalStateException("Activity state saved");
                        manager.executePendingTransactions();
                        // This is the tag the androidx biometric library gives its prompt
                        // fragment.
                        return manager.findFragmentByTag("androidx.biometric.BiometricFragment") == null;
                    }
                }, next, message -> result(false, false, message));
    }

    /**
     * Fields shared by every request to begin, confirm and enroll; method is always "android".
     */
    private JSONObject base() throws Exception {
        return new JSONObject().put("token", token).put("ticket", ticket).put("method", "android");
    }

    private void begin() throws Exception {
        progress("begin", "正在准备本次管理员验证…");
        JSONObject request = base();
        final String account = BioAuth.boundAcc(activity);
        // Sends the hash of the bound device token so the server can tell which device is asking.
        request.put("devhash", BioAuth.tokenHash(activity));
        // The hooks let prepareBeginKey create the key for this origin and the bound account and
        // read its key id; the id it returns is sent as keyid.
        String keyId = AdminBioProtocol.prepareBeginKey(new AdminBioProtocol.BeginKey() {
            @Override public void ensureExists() throws Exception {
                AdminBioKey.create(origin, account);
            }
            @Override public String keyId() throws Exception {
                return AdminBioKey.publicInfo(origin, account).optString("keyid");
            }
        });
        request.put("keyid", keyId);
        // Runs on the UI thread only after network has checked finished and the guard again.
        network("/api/srv/mobile/begin", request, response -> {
            try {
                if (!response.optBoolean("ok")) {
                    result(false, false, response.optString("msg", "服务器未接受验证请求"));
                    return;
                }
                String serverAccount = response.optString("account");
                String challenge = response.optString("challenge");
                String purpose = response.optString("purpose");
                String serverOrigin = response.optString("origin");
                // The account is compared case-insensitively. A missing ticket in the reply
                // defaults to ours and passes, while a different one stops the flow.
                if (!serverAccount.equalsIgnoreCase(BioAuth.boundAcc(activity))
                        || !serverOrigin.equals(AdminBioProtocol.trustedOrigin(serverOrigin))
                        || !ticket.equals(response.optString("ticket", ticket)))
                    throw new IllegalStateException("管理员账号、站点或二维码与本机绑定不一致");
                // The payload is rebuilt locally and must equal the server's copy exactly, so the
                // key signs only content this side can reproduce.
                String signedPayload = AdminBioProtocol.payload(challenge, ticket, serverOrigin,
                        serverAccount, purpose);
                if (!signedPayload.equals(response.optString("payload")))
                    throw new IllegalStateException("服务器验证用途不一致，已停止签名");
                // When enrolling, a key is created for the server's account; otherwise one must
                // already exist.
                boolean needEnroll = response.optBoolean("needEnroll");
                if (needEnroll) AdminBioKey.create(origin, serverAccount);
                else if (!AdminBioKey.exists(origin, serverAccount))
                    throw new IllegalStateException("本机验证密钥不存在，请重新登记设备");
                JSONObject local = AdminBioKey.publicInfo(origin, serverAccount);
                // The key id is compared only for an existing key, and only if the server sent
                // one; case is ignored.
                if (!needEnroll && response.has("keyid") && !local.optString("keyid")
                        .equalsIgnoreCase(response.optString("keyid")))
                    throw new IllegalStateException("本机验证公钥与服务器已批准公钥不一致");
                // Waits until any earlier prompt has fully closed before opening the signing
                // prompt.
                afterPromptDismissed(() -> {
                    progress("sign", "请完成本次指纹／人脸签名验证…");
                    AdminBioKey.sign(activity, origin, serverAccount, signedPayload, purpose,
                            new AdminBioKey.Callback() {
                                @Override public void prompt(BiometricPrompt value) {
                                    activePrompt = value;
                                }

                                @Override public void fail(String message) {
                                    result(false, false, message);
                                }

                                @Override public void ok(JSONObject proof) {
                                    // A proof that arrives after the end, or after the page has
                                    // gone, is discarded.
                                    if (finished) return;
                                    if (!guard.valid()) {
                                        result(false, false, "验证页面已离开，请重新扫码");
                                        return;
                                    }
                                    try {
                                        JSONObject proven = base()
                                                .put("challenge", challenge)
                                                .put("keyid", proof.optString("keyid"))
                                                .put("signature", proof.optString("signature"));
                                        // An existing key needs only the signature confirmed. An
                                        // enrollment also sends the public key coordinates and
                                        // needs a second biometric check.
                                        if (!needEnroll) {
                                            confirm(proven);
                                            return;
                                        }
                                        proven.put("x", proof.optString("x"))
                                                .put("y", proof.optString("y"))
                                                .put("pubkey", proof.optString("pubkey"));
                                        progress("unlock",
                                                "首次登记：等待前一次验证窗口关闭，再核对已有设备绑定…");
                                        // The second prompt also waits for the first to close
                                        // completely.
                                        afterPromptDismissed(() -> {
                                            progress("unlock",
                                                    "首次登记：请再次验证指纹／人脸，核对现有设备绑定…");
                                            // The final argument stores BioLogin's prompt in
                                            // activePrompt so result can cancel it too.
                                            BioLogin.verify(activity, "登记管理员验证设备",
                                                    "再次验证指纹／人脸，核对现有设备绑定",
                                                    "取消",
                                                    new BioLogin.Cb() {
                                                        @Override public void ok(String deviceToken) {
                                                            if (finished) return;
                                                            if (!guard.valid()) {
                                                                result(false, false, "验证页面已离开，请重新扫码");
                                                                return;
                                                            }
                                                            try {
                                                                // The device token returned by the second check is
                                                                // added to the request; the fingerprint is kept to
                                                                // show to the user.
                                                                enroll(proven.put("devtok", deviceToken),
                                                                        proof.optString("fingerprint"));
                                                            } catch (Exception error) {
                                                                result(false, false, "登记数据不完整");
                                                            }
                                                        }

                                                        @Override public void fail(String message) {
                                                            result(false, false,
                                                                    message == null ? "已取消登记" : message);
                                                        }
                                                    }, value -> activePrompt = value);
                                        });
                                    } catch (Exception error) {
                                        result(false, false, "验证数据不完整");
                                    }
                                }
                            });
                });
            } catch (Exception error) {
                result(false, false, error.getMessage() == null ? "管理员验证失败" : error.getMessage());
            }
        });
    }

    /**
     * Never ends with ok set to true: success reports pending, because the computer must still
     * approve the key before a later scan can pass.
     */
    private void enroll(JSONObject request, String fingerprint) {
        progress("enroll", "两次指纹／人脸已完成，正在提交手机密钥待电脑核对…");
        network("/api/srv/mobile/enroll", request, response -> {
            if (!response.optBoolean("ok")) {
                result(false, false, response.optString("msg", "登记失败"));
                return;
            }
            // Shows the public key fingerprint the user must type on the computer, before the flow
            // is closed as pending.
            new AlertDialog.Builder(activity)
                    .setTitle("请在电脑核对本机验证密钥")
                    .setMessage("本机公钥核对码：\n\n" + fingerprint
                            + "\n\n请在电脑确认并输入这个核对码。批准后，回到手机再次点击验证；本次登记不会直接放行操作。")
                    .setPositiveButton("知道了", null)
                    .show();
            result(false, true, "本机验证密钥已提交，等待电脑核对批准。批准后请再次点击验证指纹／人脸。");
        });
    }

    private void confirm(JSONObject request) {
        progress("confirm", "指纹／人脸已完成，正在核验本次签名…");
        // Success is whatever the server's ok field says; without a msg, the default text follows
        // that same field.
        network("/api/srv/mobile/confirm", request, response ->
                result(response.optBoolean("ok"), false,
                        response.optString("msg", response.optBoolean("ok")
                                ? "本次管理员验证通过" : "验证未通过")));
    }

    private interface Response { void accept(JSONObject value); }

    /**
     * Any exception, including the guard failing, becomes a synthetic {ok:false,msg} reply, so
     * callers have one path to handle. Delivery uses runOnUiThread rather than main, so result's
     * queue clearing does not drop it; the finished check there ignores late replies instead.
     */
    private void network(String path, JSONObject request, Response callback) {
        new Thread(() -> {
            JSONObject response;
            try {
                if (!guard.valid()) throw new IllegalStateException("验证页面已离开，请重新扫码");
                response = post(origin + path, request);
            } catch (Exception error) {
                response = new JSONObject();
                try {
                    response.put("ok", false).put("msg", "验证连接失败，请重试。" +
                            (error.getMessage() == null ? "" : error.getMessage()));
                } catch (Exception ignored) {}
            }
            JSONObject output = response;
            activity.runOnUiThread(() -> {
                if (finished) return;
                if (!guard.valid()) {
                    result(false, false, "验证页面已离开，请重新扫码");
                    return;
                }
                callback.accept(output);
            });
        }, "cosd-admin-bio").start();
    }

    /**
     * Sends one JSON POST to origin plus path without following redirects. A non-2xx status throws
     * with the code, and the reply body is capped at 65,536 bytes.
     */
    private static JSONObject post(String target, JSONObject request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            byte[] body = AdminBioProtocol.bytes(request.toString());
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            // Status codes 200 through 299 pass; for example 302 throws, since redirects are not
            // followed.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IllegalStateException("服务器未接受验证请求（" + code + "）");
            InputStream input = connection.getInputStream();
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                // Reads in chunks of up to 4096 bytes; after sixteen full chunks the buffer holds
                // 65,536 bytes, and one more byte breaks the limit and throws.
                while ((count = input.read(buffer)) != -1) {
                    // Refuse responses larger than 64 KiB
                    if (output.size() + count > 65_536)
                        throw new IllegalStateException("验证响应超过限制");
                    output.write(buffer, 0, count);
                }
                // The reply is decoded as UTF-8 before parsing; a body that is not JSON throws to
                // network, which turns it into a failed reply.
                return new JSONObject(output.toString("UTF-8"));
            } finally { if (input != null) input.close(); }
        } finally { connection.disconnect(); }
    }
}
