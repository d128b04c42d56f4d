/*
 * Creates, exports and uses a P-256 signing key in the Android keystore, with one key for each
 * origin and account, and signs a server challenge only after a fresh strong biometric check.
 * create makes the key once. publicInfo exports its raw point and its hashes. sign loads the
 * private key, initialises a Signature, and passes it to a BiometricPrompt as a CryptoObject, so
 * the signature can only be finished inside the success callback. Every method gets its keystore
 * alias from AdminBioProtocol.alias, so origin and account must pass the checks there. A key that
 * has become permanently invalid is deleted so that create can make a new one.
 */
package com.quarolio.machine;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class AdminBioKey {
    private AdminBioKey(){}

    public static boolean available(FragmentActivity activity) {
        // Only BIOMETRIC_STRONG counts, so a device that offers only weak biometrics or the screen
        // lock reports false. Any exception from the manager is also reported as unavailable
        // instead of being thrown.
        try { return BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS; }
        catch (Throwable ignored) { return false; }
    }

    public static String b64(byte[] value) {
        // The output uses the URL-safe alphabet with no line breaks and no trailing '=' padding,
        // so it can be placed in JSON or URL fields without escaping.
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static KeyStore store() throws Exception {
        KeyStore s = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded with null before it can be queried. Each call
        // builds a fresh, loaded instance.
        s.load(null);
        return s;
    }

    /**
     * Turns a non-negative coordinate into exactly 32 big-endian bytes. toByteArray uses two's
     * complement, so a value whose top bit is set comes back as 33 bytes with a leading 0, and
     * that byte is stripped. A shorter value is padded on the left with zeros: a 31-byte value is
     * copied to offsets 1 to 31. Any other length or a negative value is rejected.
     */
    private static byte[] fixed32(BigInteger value) throws Exception {
        byte[] d = value.toByteArray();
        if (d.length == 33 && d[0] == 0) { byte[] r = new byte[32]; System.arraycopy(d,1,r,0,32); return r; }
        if (d.length <= 32 && value.signum() >= 0) { byte[] r = new byte[32]; System.arraycopy(d,0,r,32-d.length,d.length); return r; }
        throw new IllegalArgumentException("不是 P-256 公钥");
    }

    public static boolean exists(String origin, String acc) throws Exception {
        return store().containsAlias(AdminBioProtocol.alias(origin,acc));
    }

    /**
     * Follows at most 8 levels of the cause chain looking for KeyPermanentlyInvalidatedException.
     * If it finds one, it deletes the entry so a later create generates a new key. Errors from the
     * deletion are ignored because the caller reports the failure anyway.
     */
    private static void discardIfPermanentlyInvalidated(String origin, String acc, Throwable error) {
        for (int depth=0; error != null && depth < 8; depth++, error = error.getCause()) {
            if (error instanceof KeyPermanentlyInvalidatedException) {
                try { store().deleteEntry(AdminBioProtocol.alias(origin,acc)); } catch(Exception ignored) {}
                return;
            }
        }
    }

    public static void create(String origin, String acc) throws Exception {
        String alias = AdminBioProtocol.alias(origin,acc);
        // An existing key is kept, so calling create again never replaces the key. A stale key has
        // to be deleted before a new one can be made.
        if (store().containsAlias(alias)) return;
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,"AndroidKeyStore");
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias,KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true);
        // From API 30, a timeout of 0 with strong biometrics means every signing operation needs
        // its own authentication. Older versions get the same per-use rule through a validity
        // duration of -1.
        if (Build.VERSION.SDK_INT >= 30) spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        else spec.setUserAuthenticationValidityDurationSeconds(-1);
        // Adding or removing a fingerprint or face makes the key permanently invalid. That is the
        // exception discardIfPermanentlyInvalidated looks for.
        if (Build.VERSION.SDK_INT >= 24) spec.setInvalidatedByBiometricEnrollment(true);
        generator.initialize(spec.build());
        generator.generateKeyPair();
    }

    public static JSONObject publicInfo(String origin, String acc) throws Exception {
        KeyStore s = store();
        String a = AdminBioProtocol.alias(origin,acc);
        Certificate cert = s.getCertificate(a);
        // The public key is read from the key's certificate. A missing certificate means create
        // has not run for this origin and account.
        if (cert == null || !(cert.getPublicKey() instanceof ECPublicKey)) throw new IllegalStateException("本机验证密钥不存在");
        ECPublicKey key = (ECPublicKey)cert.getPublicKey();
        // x and y are joined into a 64-byte raw point. keyid is the lowercase SHA-256 hex of that
        // point, 64 characters, which is the format prepareBeginKey accepts. fingerprint is its
        // first 16 hex characters, and pubkey is the key's encoded form.
        byte[] x = fixed32(key.getW().getAffineX()), y = fixed32(key.getW().getAffineY());
        byte[] point = new byte[64]; System.arraycopy(x,0,point,0,32); System.arraycopy(y,0,point,32,32);
        JSONObject r = new JSONObject();
        r.put("keyid", AdminBioProtocol.sha256(point));
        r.put("x", AdminBioProtocol.hex(x));
        r.put("y", AdminBioProtocol.hex(y));
        r.put("pubkey", b64(key.getEncoded()));
        r.put("fingerprint", AdminBioProtocol.sha256(point).substring(0,16));
        return r;
    }

    /**
     * prompt is handed the BiometricPrompt before authenticate is called, so the caller can keep a
     * reference to it. The delivered flag in sign makes sure only the first of the success or
     * error callbacks is acted on.
     */
    public interface Callback {
        default void prompt(BiometricPrompt prompt) {}
        void ok(JSONObject proof);
        void fail(String message);
    }

    /**
     * sign checks that strong biometrics are available, loads the key and initialises the
     * Signature, and reports fail and stops if any of that throws. It then builds the prompt text
     * from purpose and authenticates with the Signature wrapped in a CryptoObject. Results arrive
     * on the main executor.
     */
    public static void sign(FragmentActivity activity, String origin, String acc, String payload, String purpose, Callback callback) {
        if (!available(activity)) { callback.fail("这台手机没有可用的强指纹／人脸验证，不能改用锁屏密码"); return; }
        final Signature signature;
        try {
            PrivateKey privateKey = (PrivateKey)store().getKey(AdminBioProtocol.alias(origin,acc), null);
            // getKey returns null when the alias does not exist, which means the key was never
            // registered.
            if (privateKey == null) throw new IllegalStateException("请先登记本机管理员验证密钥");
            signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(privateKey);
        } catch (Exception e) {
            discardIfPermanentlyInvalidated(origin,acc,e);
            callback.fail("本机验证密钥不可用或指纹／人脸已变更，请重新登记管理员验证设备");
            return;
        }
        // Any purpose other than the two named ones gets the server-management label. purpose is
        // not checked here; the payload text built from it is checked elsewhere.
        String action = "sqlai".equals(purpose) ? "AI临时只读授权" : "webupdate".equals(purpose) ? "在线更新" : "服务器管理";
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
            .setTitle("管理员本人验证")
            .setSubtitle(acc + " · " + action)
            .setDescription("本次操作必须重新验证指纹／人脸。请确认电脑上的操作确实由您发起。")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText("取消")
            .setConfirmationRequired(true)
            .build();
        // The success and error callbacks can both fire for one prompt, so only the first one to
        // set this flag is acted on.
        AtomicBoolean delivered = new AtomicBoolean();
        BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            new BiometricPrompt.AuthenticationCallback(){
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result){
                    if(!delivered.compareAndSet(false,true)) return;
                    try{
                        // The result is rejected if it came from a device credential rather than a
                        // biometric, or if it carries no Signature. Only the CryptoObject's
                        // Signature has been unlocked for this single use.
                        if(result.getAuthenticationType() != BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC || result.getCryptoObject() == null || result.getCryptoObject().getSignature()==null) throw new IllegalStateException("没有取得本次指纹／人脸授权");
                        Signature authorized = result.getCryptoObject().getSignature();
                        // The signed bytes are the UTF-8 form of payload, so the verifier has to
                        // rebuild exactly the same text.
                        authorized.update(AdminBioProtocol.bytes(payload));
                        // The public info is read again so that one JSON object carries the keyid,
                        // the coordinates and the signature together.
                        JSONObject pub=publicInfo(origin,acc);
                        pub.put("signature", b64(authorized.sign()));
                        callback.ok(pub);
                    }catch(Exception e){ discardIfPermanentlyInvalidated(origin,acc,e); callback.fail("本次指纹／人脸签名失败，请重新验证；若生物信息已变更，请重新绑定并登记设备"); }
                }
                @Override public void onAuthenticationError(int code, CharSequence message){
                    if(!delivered.compareAndSet(false,true)) return;
                    // User cancel and the negative button both produce a fixed cancel message.
                    // Other error codes pass on the system's message. onAuthenticationFailed is
                    // not overridden, so a failed match leaves the prompt open for another try.
                    callback.fail(code == BiometricPrompt.ERROR_USER_CANCELED || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON ? "已取消本次验证" : String.valueOf(message));
                }
            });
        // The caller receives the prompt before authentication starts.
        callback.prompt(prompt);
        prompt.authenticate(info, new BiometricPrompt.CryptoObject(signature));
    }
}
