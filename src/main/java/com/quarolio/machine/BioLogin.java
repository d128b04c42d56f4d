/*
 * Asks for the strong biometric check that unlocks BioAuth's keystore key. bind encrypts the
 * device token under it, verify decrypts it again. Only a biometric result that carries the
 * unlocked Cipher counts, and each prompt reports once.
 */
package com.quarolio.machine;

import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.crypto.Cipher;

public final class BioLogin {
    private BioLogin(){}

    public interface Cb { void ok(String tok); void fail(String m); }
    /** The step that the unlocked Cipher finishes; it gives the token to report. */
    private interface Unlocked { String run(Cipher authed) throws Exception; }

    private static final String REBIND="指纹／人脸已变更，请重新绑定";

    public static boolean available(FragmentActivity a){ return AdminBioKey.available(a); }

    public static void bind(FragmentActivity a, String devTok, String acc, String title, String subtitle, String negative, Cb cb){
        final Cipher ci;
        try { ci=BioAuth.encCipher(); }
        catch (Exception e) { failed(a, e, cb); return; }
        prompt(a, title, subtitle, negative, ci, null, authed -> { BioAuth.save(a, authed, devTok, acc); return devTok; }, cb);
    }

    public static void verify(FragmentActivity a, String title, String subtitle, String negative, Cb cb){
        verify(a, title, subtitle, negative, cb, null);
    }

    /** hook receives the BiometricPrompt before authenticate, as AdminBioKey.Callback.prompt does. */
    public static void verify(FragmentActivity a, String title, String subtitle, String negative, Cb cb, Consumer<BiometricPrompt> hook){
        if (!BioAuth.hasToken(a)) { cb.fail("本机还没有绑定指纹，请先绑定"); return; }
        final Cipher ci;
        try { ci=BioAuth.decCipher(a); }
        catch (Exception e) { failed(a, e, cb); return; }
        prompt(a, title, subtitle, negative, ci, hook, authed -> BioAuth.load(a, authed), cb);
    }

    /** A key that biometric changes invalidated clears the binding, so that it can be bound again. */
    private static void failed(FragmentActivity a, Throwable e, Cb cb){
        for (int depth=0; e != null && depth < 8; depth++, e = e.getCause())
            if (e instanceof KeyPermanentlyInvalidatedException) { BioAuth.clear(a); cb.fail(REBIND); return; }
        cb.fail("指纹验证失败，请重试");
    }

    private static void prompt(FragmentActivity a, String title, String subtitle, String negative, Cipher ci,
                               Consumer<BiometricPrompt> hook, Unlocked next, Cb cb){
        if (!available(a)) { cb.fail("这台手机没有可用的强指纹／人脸验证"); return; }
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(title).setSubtitle(subtitle)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText(negative)
            .build();
        AtomicBoolean delivered = new AtomicBoolean();
        BiometricPrompt p = new BiometricPrompt(a, ContextCompat.getMainExecutor(a), new BiometricPrompt.AuthenticationCallback(){
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r){
                if (!delivered.compareAndSet(false,true)) return;
                String tok;
                try {
                    if (r.getAuthenticationType() != BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC || r.getCryptoObject() == null
                            || r.getCryptoObject().getCipher() == null) throw new IllegalStateException("没有取得本次指纹／人脸授权");
                    tok = next.run(r.getCryptoObject().getCipher());
                } catch (Exception e) { failed(a, e, cb); return; }
                cb.ok(tok);
            }
            @Override public void onAuthenticationError(int code, CharSequence message){
                if (!delivered.compareAndSet(false,true)) return;
                cb.fail(code == BiometricPrompt.ERROR_USER_CANCELED || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON ? "已取消本次验证" : String.valueOf(message));
            }
        });
        if (hook != null) hook.accept(p);
        p.authenticate(info, new BiometricPrompt.CryptoObject(ci));
    }
}
