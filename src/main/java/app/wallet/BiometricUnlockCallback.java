package app.wallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;
import android.widget.Toast;

import com.telbeto.wallet.MainActivity;


import javax.crypto.Cipher;

/**
 * Handles biometric results. Mode 0 unlocks the wallet; any other mode only shows the WIF private
 * key.
 */
public final class BiometricUnlockCallback extends BiometricPrompt.AuthenticationCallback {
    public final int mode;
    public final MainActivity activity;

    public BiometricUnlockCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence message) {
        // Both branches show the error text as a long toast, so the mode makes no difference here.
        switch (this.mode) {
            case 0:
                Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
                return;
            default:
                Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
                return;
        }
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
        byte[] masterKey;
        switch (this.mode) {
            case 0:
                try {
                    Cipher cipher = authenticationResult.getCryptoObject().getCipher();
                    SharedPreferences sharedPreferences = (SharedPreferences) activity.biometricKeys.backing;
                    try {
                        // Decrypts the stored master key with the authenticated cipher. Values are
                        // stored as Base64 with the NO_WRAP flag.
                        masterKey = cipher.doFinal(Base64.decode(sharedPreferences.getString("master_key", ""), Base64.NO_WRAP));
                    } catch (Exception e) {
                        try {
                            // Any decryption failure clears all biometric prefs, so biometric
                            // unlock must be enabled again. The throw is caught at once only to
                            // reuse the toast path.
                            sharedPreferences.edit().clear().apply();
                            throw new IllegalStateException("Unable to unlock with biometric.", e);
                        } catch (RuntimeException e2) {
                            Toast.makeText(activity, activity.describeError(e2), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    try {
                        activity.session = new Wallet(activity, activity.walletKeys, masterKey);
                        // Built with the Context constructor so it wraps the database helper that
                        // BroadcastResultTask casts it to.
                        activity.utxoStore = new SecureStorage((Context) activity);
                        activity.setContentView(activity.buildWalletScreen());
                        activity.refreshBalance();
                        activity.startBalanceSync();
                        activity.scheduleRefresh();
                        return;
                    } catch (RuntimeException e3) {
                        Toast.makeText(activity, activity.describeError(e3), Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (RuntimeException e4) {
                    Toast.makeText(activity, activity.describeError(e4), Toast.LENGTH_LONG).show();
                    return;
                }
            default:
                // Nothing is decrypted here; passing authentication alone leads to showing the
                // WIF.
                activity.showPrivateKeyWif();
                return;
        }
    }
}
