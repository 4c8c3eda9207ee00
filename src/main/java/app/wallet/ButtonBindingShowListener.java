/*
 * Attaches click handlers to an AlertDialog's buttons in onShow, because getButton only returns
 * the buttons once the dialog has been created. Mode 0 makes the neutral button copy a recovery
 * key. Any other mode wires the positive button to UnlockClickListener with the password field,
 * and the neutral button to the fingerprint unlock in ActionClickListener2.
 */
package app.wallet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.telbeto.wallet.MainActivity;

public final class ButtonBindingShowListener implements DialogInterface.OnShowListener {
    public final int mode;

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final Object target;

    public ButtonBindingShowListener(MainActivity activity, AlertDialog dialog, Object field, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
        this.target = field;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        switch (this.mode) {
            case 0:
                bindRecoveryKeyCopy(target, dialog);
                return;
            default:
                bindExportButtons(target, dialog);
                return;
        }
    }

    private void bindRecoveryKeyCopy(Object dialogObject, DialogInterface dialog) {
        String recoveryKey = (String) dialogObject;
        this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new ActionClickListener2(activity, recoveryKey, 0));
    }

    /**
     * Setting a listener on the button itself replaces the dialog's own handler, so these clicks
     * do not close the dialog. ActionClickListener2 mode 3 dismisses it explicitly.
     */
    private void bindExportButtons(Object dialogObject, DialogInterface dialog) {
        EditText passwordField = (EditText) dialogObject;
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new UnlockClickListener(activity, passwordField, this.dialog, 1));
        this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new ActionClickListener2(activity, this.dialog, 3));
    }
}
