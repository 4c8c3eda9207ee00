/*
 * Both authenticate overloads record their arguments in static fields, and touch reports success
 * to the recorded callback with the recorded CryptoObject, so the app gets back the cipher it
 * asked the prompt to unlock.
 */
package com.telbeto.wallet;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Plays the fingerprint sensor: keeps the CryptoObject and callback of the last authenticate, which
 * Robolectric's own shadow does not hand back, so a test can succeed or fail the prompt.
 */
@Implements(BiometricPrompt.class)
public class SensorShadow extends ShadowBiometricPrompt {
    /**
     * Static, so they outlive a test; each authenticate overwrites them, and touch before any
     * authenticate meets a null callback.
     */
    static BiometricPrompt.CryptoObject crypto;
    static BiometricPrompt.AuthenticationCallback callback;

    @Filter(order = Filter.Order.AFTER)
    protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        // Cleared so that a touch after a prompt without crypto doesn't pass on a cipher from an
        // earlier prompt.
        SensorShadow.crypto = null;
        SensorShadow.callback = callback;
    }

    @Filter(order = Filter.Order.AFTER)
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        SensorShadow.crypto = crypto;
        SensorShadow.callback = callback;
    }

    /** The finger that the enrolled user puts on the sensor. */
    static void touch() {
        callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(crypto,
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
    }
}
