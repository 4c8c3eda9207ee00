package app.wallet;

import android.hardware.biometrics.BiometricPrompt;
import android.widget.Toast;

import com.telbeto.wallet.MainActivity;
import com.telbeto.wallet.R;


/**
 * Stores the master key under a biometric-bound cipher after authentication succeeds.
 */
public final class BiometricEnableCallback extends BiometricPrompt.AuthenticationCallback {
    public final MainActivity activity;
    public final byte[] masterKey;

    public BiometricEnableCallback(MainActivity activity, byte[] masterKey) {
        this.activity = activity;
        this.masterKey = masterKey;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence message) {
        Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
        try {
            // The cipher from the crypto object can only be used after this authentication. Any
            // failure becomes a long toast with the described error.
            activity.biometricKeys.enableBiometric(authenticationResult.getCryptoObject().getCipher(), this.masterKey);
            Toast.makeText(activity, activity.getString(R.string.biometric_enabled), Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            Toast.makeText(activity, activity.describeError(e), Toast.LENGTH_LONG).show();
        }
    }
}
