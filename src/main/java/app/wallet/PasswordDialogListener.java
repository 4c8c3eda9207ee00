/*
 * Handles the submit button of three password dialogs. All three require the new password and its
 * confirmation to match before anything else runs. The create and restore paths then set up the
 * account in walletKeys, decrypt the master key with the new password, build a new Wallet session
 * and SecureStorage on the activity, load the key material, and switch to the wallet screen with
 * balance refresh and sync running. Any RuntimeException becomes a toast through describeError.
 */
package app.wallet;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.telbeto.wallet.MainActivity;
import com.telbeto.wallet.R;

/**
 * Mode 0 resets the password, 1 creates a password and imports a WIF, and any other value restores
 * from recovery credentials. secretField holds the recovery key, or the WIF in mode 1.
 */
public final class PasswordDialogListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final MainActivity activity;

    public final EditText passwordField;

    public final EditText confirmField;

    public final EditText emailField;

    public final EditText secretField;

    public PasswordDialogListener(MainActivity activity, EditText password, EditText confirm, EditText email, EditText secret, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.passwordField = password;
        this.confirmField = confirm;
        this.emailField = email;
        this.secretField = secret;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                resetPassword(confirmField, passwordField, activity, secretField, emailField, dialog, which);
                break;
            case 1:
                createPasswordAndBootstrap(confirmField, passwordField, activity, emailField, secretField, dialog, which);
                break;
            default:
                restoreWithRecoveryCredentials(confirmField, passwordField, activity, emailField, secretField, dialog, which);
                break;
        }
    }

    /**
     * Nothing reaches walletKeys unless both password fields match exactly; the password is not
     * trimmed. Only the recovery key is trimmed here.
     */
    private void resetPassword(EditText confirm, EditText password, MainActivity activity,
                               EditText recoveryKeyField, EditText email, DialogInterface ignored,
                               int optionWhich) {
        String newPassword = password.getText().toString();
        // The comparison is exact and case-sensitive. Two empty fields match, so an empty new
        // password passes this check.
        if (!newPassword.equals(confirm.getText().toString())) {
            Toast.makeText(activity, activity.getString(R.string.passwords_do_not_match), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // A false result means the email or recovery key was rejected. It is reported as a
            // toast, not thrown.
            boolean ok = activity.walletKeys.recoverAccount(email.getText().toString(), recoveryKeyField.getText().toString().trim(), newPassword);
            Toast.makeText(activity, ok ? activity.getString(R.string.password_updated) : activity.getString(R.string.invalid_recovery_credentials), Toast.LENGTH_LONG).show();
        } catch (RuntimeException err) {
            // Failures thrown by recoverAccount land here. Rejected credentials that only return
            // false are handled by the toast above instead.
            Toast.makeText(activity, activity.describeError(err), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * setupAccount returns an encoded credentials string. It is shown last, through
     * showRecoveryKey with the decrypted key, after the wallet screen is in place.
     */
    private void createPasswordAndBootstrap(EditText confirm, EditText password,
                                            MainActivity activity, EditText email,
                                            EditText wifField, DialogInterface ignored,
                                            int optionWhich) {
        String newPassword = password.getText().toString();
        if (!newPassword.equals(confirm.getText().toString())) {
            Toast.makeText(activity, activity.getString(R.string.passwords_do_not_match), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            String encodedCredentials = activity.walletKeys.setupAccount(email.getText().toString(), newPassword);
            // The master key is decrypted with the same password just passed to setupAccount, and
            // those bytes seed the new Wallet session.
            byte[] secretKey = activity.walletKeys.decryptMasterKey(newPassword);
            // session and utxoStore are replaced before importWif runs. If the import or any later
            // step throws, the new objects stay on the activity and only the toast reports the
            // failure.
            activity.session = new Wallet(activity, activity.walletKeys, secretKey);
            activity.utxoStore = new SecureStorage((Context) activity);
            // The WIF text is passed untrimmed. Any RuntimeException from the import is caught
            // below.
            activity.session.importWif(wifField.getText().toString());
            activity.setContentView(activity.buildWalletScreen());
            activity.refreshBalance();
            activity.startBalanceSync();
            activity.scheduleRefresh();
            activity.showRecoveryKey(encodedCredentials, secretKey);
        } catch (RuntimeException err) {
            Toast.makeText(activity, activity.describeError(err), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Follows the same order as the create path, but the account is saved from the entered
     * recovery key. That key is passed untrimmed here, while resetPassword trims it.
     */
    private void restoreWithRecoveryCredentials(EditText confirm, EditText password,
                                                MainActivity activity, EditText email,
                                                EditText recoveryKeyField, DialogInterface ignored,
                                                int optionWhich) {
        String newPassword = password.getText().toString();
        if (!newPassword.equals(confirm.getText().toString())) {
            Toast.makeText(activity, activity.getString(R.string.passwords_do_not_match), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Unlike the create path, the recovery string comes from the entered recovery key and is
            // imported in place of a WIF. No recovery key is shown afterwards.
            String restoredRecovery = activity.walletKeys.saveAccount(email.getText().toString(), newPassword, recoveryKeyField.getText().toString());
            byte[] secretKey = activity.walletKeys.decryptMasterKey(newPassword);
            activity.session = new Wallet(activity, activity.walletKeys, secretKey);
            activity.utxoStore = new SecureStorage((Context) activity);
            activity.session.importRecoveryKey(restoredRecovery);
            activity.setContentView(activity.buildWalletScreen());
            activity.refreshBalance();
            activity.startBalanceSync();
            activity.scheduleRefresh();
        } catch (RuntimeException err) {
            Toast.makeText(activity, activity.describeError(err), Toast.LENGTH_LONG).show();
        }
    }
}
