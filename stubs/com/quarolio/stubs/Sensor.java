/*
 * Stand-in for the phone's biometric sensor, which Robolectric lacks: strong biometrics are
 * enrolled, and finger() or cancel() answers the prompt that is waiting, as a finger on the
 * sensor or the user's cancel would. A finger unlocks the CryptoObject that the prompt asked for.
 */
package com.quarolio.stubs;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@Implements(BiometricPrompt.class)
public class Sensor extends ShadowBiometricPrompt {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    /** Strong biometrics enrolled, no prompt waiting. */
    public static void install(Context c) {
        ShadowBiometricManager s=Shadow.extract(c.getSystemService(BiometricManager.class));
        s.setCanAuthenticate(true);
        s.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        callback=null;
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject c, CancellationSignal s, Executor e, BiometricPrompt.AuthenticationCallback cb) {
        crypto=c; executor=e; callback=cb;
    }

    @Implementation
    protected void authenticate(CancellationSignal s, Executor e, BiometricPrompt.AuthenticationCallback cb) {
        crypto=null; executor=e; callback=cb;
    }

    public static boolean waiting() { return callback != null; }

    public static void finger() {
        BiometricPrompt.AuthenticationCallback cb=take();
        BiometricPrompt.AuthenticationResult r=new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        executor.execute(() -> cb.onAuthenticationSucceeded(r));
    }

    public static void cancel() {
        BiometricPrompt.AuthenticationCallback cb=take();
        executor.execute(() -> cb.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled"));
    }

    private static BiometricPrompt.AuthenticationCallback take() {
        BiometricPrompt.AuthenticationCallback cb=callback;
        if (cb == null) throw new IllegalStateException("no prompt is waiting");
        callback=null;
        return cb;
    }
}
