/*
 * Wires the neutral button of an AlertDialog once it is shown. Mode 0 pastes clipboard text into a
 * WIF field, and any other mode copies a fixed transaction id. The DialogInterface passed to
 * onShow is cast to AlertDialog, so this listener must be set on one.
 */
package app.wallet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.telbeto.wallet.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;

    public final MainActivity activity;

    public final Object target;

    public DialogShowListener(MainActivity activity, Object field, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = field;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        switch (this.mode) {
            case 0:
                bindWifPaste(target, dialog);
                return;
            default:
                bindTxidCopy(target, dialog);
                return;
        }
    }

    private void bindWifPaste(Object dialogObject, DialogInterface dialog) {
        EditText wifField = (EditText) dialogObject;
        AlertDialog importDialog = (AlertDialog) dialog;
        importDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new FillTextClickListener(activity, wifField, 0));
    }

    /**
     * The txid is fixed when the listener is built. ActionClickListener2 mode 2 copies it under
     * the label TXID.
     */
    private void bindTxidCopy(Object dialogObject, DialogInterface dialog) {
        String txid = (String) dialogObject;
        AlertDialog broadcastDialog = (AlertDialog) dialog;
        broadcastDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new ActionClickListener2(activity, txid, 2));
    }
}
