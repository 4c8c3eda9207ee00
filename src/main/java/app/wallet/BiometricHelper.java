package app.wallet;

import android.hardware.biometrics.BiometricPrompt;

import com.telbeto.wallet.MainActivity;

import javax.crypto.Cipher;

/**
 * Thin wrappers around the BiometricPrompt constructors.
 */
public abstract class BiometricHelper {
    public static BiometricPrompt.Builder newBiometricPromptBuilder(MainActivity mainActivity) {
        return new BiometricPrompt.Builder(mainActivity);
    }

    public static BiometricPrompt.CryptoObject newCryptoObject(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

    public static void noOp() {
    }
}
