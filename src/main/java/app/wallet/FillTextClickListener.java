/*
 * Fills an EditText from outside input when clicked. Mode 1 starts a QR scan for the field. Mode 0
 * and any mode other than 1 paste clipboard text from readClipboardText, so those two paths act
 * the same.
 */
package app.wallet;

import android.view.View;
import android.widget.EditText;

import com.telbeto.wallet.MainActivity;

public final class FillTextClickListener implements View.OnClickListener {
    public final int mode;

    public final MainActivity activity;

    public final EditText textField;

    public FillTextClickListener(MainActivity activity, EditText field, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.textField = field;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                pasteWif(textField, view);
                return;
            case 1:
                scanAddress(textField, view);
                return;
            default:
                pasteText(textField, view);
        }
    }

    private void pasteWif(EditText field, View ignored) {
        field.setText(activity.readClipboardText());
    }

    /**
     * The activity keeps a single destinationField, so starting another scan replaces the earlier
     * target field.
     */
    private void scanAddress(EditText field, View ignored) {
        activity.destinationField = field;
        activity.startQrScan();
    }

    private void pasteText(EditText field, final View ignored) {
        field.setText(activity.readClipboardText());
    }
}
