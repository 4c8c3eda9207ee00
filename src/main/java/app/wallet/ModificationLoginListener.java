/*
 * Handles two dialog submissions that share a pair of text fields. Mode 0 checks a login against a
 * fixed SHA-256 hex digest. On a match it stores an unlock flag in private preferences and
 * recreates the activity. Any other mode reads a destination address and an amount and sends a
 * transaction on a new thread through WalletTaskRunnable mode 0.
 */
package app.wallet;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.telbeto.wallet.MainActivity;
import com.telbeto.wallet.R;

import java.util.Locale;

public final class ModificationLoginListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final MainActivity activity;

    public final EditText passwordField;

    public final EditText inputField;

    public ModificationLoginListener(MainActivity activity, EditText p, EditText u, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.passwordField = p;
        this.inputField = u;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.mode != 0) {
            sendTransaction(passwordField, inputField, activity, dialog, which);
        } else {
            checkModificationLogin(passwordField, inputField, activity, dialog, which);
        }
    }

    private void checkModificationLogin(EditText passwordField, EditText usernameField,
                                        MainActivity activity, DialogInterface ignored,
                                        int optionWhich) {
        String password = (passwordField.getText().toString());
        String username = (usernameField.getText().toString());
        // The digest covers: the first field trimmed and lowercased with Locale.US, a newline, the
        // second field exactly as typed, another newline, and a fixed suffix, encoded with the
        // default charset. So "  Abc " and "abc" hash the same, but a trailing space in the second
        // field changes the result.
        String digest = SignatureHelper.sha256Hex(((password == null ? "" : password.trim().toLowerCase(Locale.US)) + "\n"
                + (username == null ? "" : username) + "\nTelbetoCoinModificationGuardV1").getBytes());
        if (!"c27146af2ce77f0ac138b7ea91d27d55daeb012825e1ba575c02697df68890c1".equals(digest)) {
            Toast.makeText(activity, activity.getString(R.string.invalid_modification_login), Toast.LENGTH_LONG).show();
            return;
        }
        activity.getSharedPreferences("telbeto_app_protection", MainActivity.MODE_PRIVATE).edit().putBoolean("modification_unlocked", true).apply();
        Toast.makeText(activity, activity.getString(R.string.modification_authorized), Toast.LENGTH_LONG).show();
        activity.recreate();
    }

    /**
     * In this mode passwordField holds the destination address and inputField holds the amount.
     * The address is trimmed here and the amount later inside the task. Running on a separate
     * thread keeps the task's network calls off the UI thread.
     */
    private void sendTransaction(EditText passwordField, EditText usernameField, MainActivity activity,
                                 DialogInterface ignored, int optionWhich) {
        String destinationAddress = passwordField.getText().toString().trim();
        String destinationAmount = usernameField.getText().toString();
        Toast.makeText(activity, activity.getString(R.string.preparing_transaction), Toast.LENGTH_SHORT).show();
        new Thread(new WalletTaskRunnable(activity, destinationAddress, destinationAmount, 0)).start();
    }
}
