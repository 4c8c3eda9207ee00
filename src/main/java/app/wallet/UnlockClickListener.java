/*
 * Handles the unlock button in mode 0 and, in any other mode, a password re-check before the
 * private key is shown as WIF. In mode 0 the dialog field is the password EditText; otherwise it
 * is the AlertDialog to dismiss, and emailField holds the password being checked. A successful
 * unlock decrypts the master key, opens a session and starts the wallet screen and its refresh
 * work.
 */
package app.wallet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telbeto.wallet.MainActivity;
import com.telbeto.wallet.R;

public final class UnlockClickListener implements View.OnClickListener {
        public final int mode;
        public final MainActivity activity;
        public final EditText emailField;
        public final KeyEvent.Callback dialog;

        public UnlockClickListener(MainActivity activity,EditText emailField, KeyEvent.Callback dialog,int mode) {
            this.mode=mode;
            this.activity=activity;
            this.emailField=emailField;
            this.dialog=dialog;
        }

        @Override public void onClick(View v) {
            if (mode==0) {
                // Leaving both fields empty while biometrics are enabled starts fingerprint unlock
                // instead of a password check.
                if (activity.biometricKeys.isBiometricEnabled() && emailField.getText().toString().trim().isEmpty() && ((EditText) dialog).getText().toString().isEmpty()) {
                    activity.startFingerprintUnlock();
                    return;
                }
                try {
                    byte[] master;
                    // The password is verified first, since decryptMasterKey throws on a mismatch;
                    // an invalid email then throws before anything is stored. The count is stored
                    // so verifyHash uses it.
                    if (!((SharedPreferences) activity.walletKeys.prefs).contains("email_hash")) {
                        // No email stored yet: attach one once the password has been accepted.
                        master = activity.walletKeys.decryptMasterKey(((EditText) dialog).getText().toString());
                        String email = emailField.getText().toString();
                        if (!KeyEncryptor.normalizeEmail(email).matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
                            throw new IllegalArgumentException("Enter a valid email.");
                        }
                        // Attaches the email with a fresh salt; later unlocks take the other
                        // branch and must then match it.
                        String salt = Base64.encodeToString(activity.walletKeys.randomBytes(16), Base64.NO_WRAP);
                        ((SharedPreferences) activity.walletKeys.prefs).edit().putString("email_salt", salt)
                                .putInt("email_iterations", KeyEncryptor.ITERATIONS)
                                .putString("email_hash", KeyEncryptor.deriveKeyString(KeyEncryptor.normalizeEmail(email), KeyEncryptor.ITERATIONS, salt))
                                .apply();
                    } else {
                        String email = emailField.getText().toString();
                        String password = ((EditText) dialog).getText().toString();
                        // Here the email is checked before the password, so a wrong email is
                        // reported without any password check or decryption.
                        if (((SharedPreferences) activity.walletKeys.prefs).contains("email_hash")
                                && !activity.walletKeys.verifyHash(KeyEncryptor.normalizeEmail(email), "email_hash", "email_salt")) {
                            throw new IllegalArgumentException("Invalid email or password.");
                        }
                        master = activity.walletKeys.decryptMasterKey(password);
                    }
                    // Sets session and utxoStore before the wallet screen is built and the
                    // refresh, sync and schedule calls run; the decrypted master key goes to
                    // offerFingerprintSetup last.
                    activity.session = new Wallet(activity, activity.walletKeys, master);
                    activity.utxoStore = new SecureStorage((Context) activity);
                    activity.setContentView(activity.buildWalletScreen());
                    activity.refreshBalance();
                    activity.startBalanceSync();
                    activity.scheduleRefresh();
                    activity.offerFingerprintSetup(master);
                } catch (RuntimeException e) {
                    Toast.makeText(activity, activity.describeError(e), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // verifyHash returns false for blank text, so an empty field shows the invalid
            // password toast.
            if (activity.walletKeys.verifyHash(emailField.getText().toString(), "password_hash", "password_salt")) {
                ((AlertDialog) dialog).dismiss();
                activity.showPrivateKeyWif();
            } else {
                Toast.makeText(activity, activity.getString(R.string.invalid_password), Toast.LENGTH_LONG).show();
            }
        }
    }
