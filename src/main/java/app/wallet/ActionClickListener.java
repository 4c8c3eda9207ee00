/*
 * Handles taps on the wallet's action buttons and picks its behavior from the action code fixed at
 * construction. Codes 0, 3, 4 and 5 build a vertical stack of input fields. Each of them shows a
 * dialog whose positive button passes those fields and its own mode number to a separate listener.
 * Codes 1, 2 and 6 to 8 hand straight off to a MainActivity method, and any code outside 0 to 8
 * returns to the unlock screen. Nothing is kept between clicks: each tap builds new fields and a
 * new dialog.
 */
package app.wallet;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telbeto.wallet.MainActivity;
import com.telbeto.wallet.R;

public final class ActionClickListener implements View.OnClickListener {
        /**
         * Selects the branch in onClick; 0 to 8 have their own branches, and every other value,
         * negative ones included, falls through to the unlock screen.
         */
        public final int action;
        public final MainActivity activity;

        public ActionClickListener(MainActivity activity, int action) {
            this.action = action;
            this.activity = activity;
        }

        @Override public void onClick(View v) {
            if (action == 0) {
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                // Sets toPx(10) of padding on the left and right and none on the top or bottom;
                // every dialog branch repeats this same box setup.
                box.setPadding(activity.toPx(10), 0, activity.toPx(10), 0);
                EditText login = activity.createTextField(activity.getString(R.string.modification_login));
                EditText password = activity.createPasswordField(activity.getString(R.string.modification_password));
                box.addView(login);
                box.addView(password);
                // The positive button gets the login and password fields themselves rather than
                // their text, so ModificationLoginListener reads whatever is typed when Unlock is
                // pressed. The Cancel button has a null listener, so it only dismisses the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.authorize_modification))
                        .setMessage(activity.getString(R.string.authorize_modification_message))
                        .setView(box)
                        .setPositiveButton(activity.getString(R.string.unlock), new ModificationLoginListener(activity, login, password, 0))
                        .setNegativeButton(activity.getString(R.string.cancel), null)
                        .show();
            } else if (action == 1) {
                // Closes the activity without asking for confirmation.
                activity.finish();
            } else if (action == 2) {
                activity.startFingerprintUnlock();
            } else if (action == 3) {
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(activity.toPx(10), 0, activity.toPx(10), 0);
                EditText email = activity.createEmailField();
                EditText recoveryKey = activity.createTextField(activity.getString(R.string.recovery_key));
                EditText newPassword = activity.createPasswordField(activity.getString(R.string.new_password));
                EditText confirm = activity.createPasswordField(activity.getString(R.string.confirm_password));
                // Fields appear in the order email, recovery key, new password, confirm, but the
                // listener receives them as new password, confirm, email, recovery key.
                box.addView(email);
                box.addView(recoveryKey);
                box.addView(newPassword);
                box.addView(confirm);
                // Mode 0 marks this as the reset flow for PasswordDialogListener.
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.recover_access))
                        .setMessage(activity.getString(R.string.email_recovery_message))
                        .setView(box)
                        .setPositiveButton(activity.getString(R.string.reset), new PasswordDialogListener(activity,newPassword, confirm,email,recoveryKey,0))
                        .setNegativeButton(activity.getString(R.string.cancel), null)
                        .show();
            } else if (action == 4) {
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(activity.toPx(10), 0, activity.toPx(10), 0);
                EditText email = activity.createEmailField();
                EditText recoveryKey = activity.createTextField(activity.getString(R.string.recovery_key));
                EditText newPassword = activity.createPasswordField(activity.getString(R.string.new_password));
                EditText confirm = activity.createPasswordField(activity.getString(R.string.confirm_password));
                box.addView(email);
                box.addView(recoveryKey);
                box.addView(newPassword);
                box.addView(confirm);
                // Uses the same four fields and argument order as the reset dialog; only mode 2
                // and the dialog texts differ.
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.recover_existing_wallet))
                        .setMessage(activity.getString(R.string.install_recovery_message))
                        .setView(box)
                        .setPositiveButton(activity.getString(R.string.recover_access), new PasswordDialogListener(activity,newPassword,confirm,email,recoveryKey,2))
                        .setNegativeButton(activity.getString(R.string.cancel), null)
                        .show();
            } else if (action == 5) {
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(activity.toPx(10), 0, activity.toPx(10), 0);
                EditText email = activity.createEmailField();
                EditText password = activity.createPasswordField(activity.getString(R.string.password));
                EditText confirm = activity.createPasswordField(activity.getString(R.string.confirm_password));
                EditText wif = activity.createTextField(activity.getString(R.string.private_key_wif));
                // Shows two lines and accepts multi-line text so a long WIF string can wrap.
                wif.setMinLines(2);
                wif.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                box.addView(email);
                box.addView(password);
                box.addView(confirm);
                box.addView(wif);
                // Here the fourth listener argument is the WIF field rather than a recovery key,
                // and mode 1 selects the import flow; the Paste neutral button is registered with
                // a null listener.
                AlertDialog importDialog = new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.import_existing_wallet))
                        .setMessage(activity.getString(R.string.install_import_message))
                        .setView(box)
                        .setNeutralButton(activity.getString(R.string.paste), null)
                        .setPositiveButton(activity.getString(R.string.import_action), new PasswordDialogListener(activity,password,confirm,email,wif,1))
                        .setNegativeButton(activity.getString(R.string.cancel), null)
                        .create();
                // AlertDialog.Builder offers no on-show hook, so the dialog is created first and
                // DialogShowListener, given the WIF field, is attached before show().
                importDialog.setOnShowListener(new DialogShowListener(activity,wif,0));
                importDialog.show();
            } else if (action == 6) {
                // Codes 6 to 8 open the receive, send and export-key dialogs owned by
                // MainActivity.
                activity.showReceiveDialog();
            } else if (action == 7) {
                activity.showSendDialog();
            } else if (action == 8) {
                activity.showExportKeyDialog();
            } else {
                activity.showUnlockScreen();
            }
        }
    }
