/*
 * Creates a new wallet account from the sign-up form, then opens a session on it and shows the
 * generated recovery key.
 */
package app.wallet;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telbeto.wallet.MainActivity;
import com.telbeto.wallet.R;

public final class CreateWalletClickListener implements View.OnClickListener {
        public final MainActivity activity;
        public final EditText emailField;
        public final EditText passwordField;
        public final EditText confirmField;

        public CreateWalletClickListener(MainActivity activity, EditText emailField, EditText passwordField, EditText confirmField) {
            this.activity = activity;
            this.emailField = emailField;
            this.passwordField = passwordField;
            this.confirmField = confirmField;
        }

        @Override public void onClick(View v) {
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();
            // Uses an exact string comparison with no trimming, so a trailing space in only one
            // field counts as a mismatch and nothing is saved.
            if (!password.equals(confirmField.getText().toString())) {
                Toast.makeText(activity, activity.getString(R.string.passwords_do_not_match), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // setupAccount throws if credentials already exist, the email fails the pattern or
                // the password is under 12 characters. Decrypting with the same password straight
                // afterwards confirms that the stored copy opens.
                String recoveryKey = activity.walletKeys.setupAccount(email, password);
                byte[] master = activity.walletKeys.decryptMasterKey(password);
                activity.session = new Wallet(activity, activity.walletKeys, master);
                activity.utxoStore = new SecureStorage((Context) activity);
                activity.session.importRecoveryKey(recoveryKey);
                activity.showRecoveryKey(recoveryKey, master);
            } catch (RuntimeException e) {
                Toast.makeText(activity, activity.describeError(e), Toast.LENGTH_LONG).show();
            }
        }
    }
