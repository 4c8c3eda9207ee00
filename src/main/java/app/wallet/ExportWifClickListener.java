/*
 * Dialog button listener that opens the key export dialog through showExportKeyDialog, whichever
 * button fired. FingerprintSetupListener uses it as the backup prompt's positive button.
 */
package app.wallet;

import android.content.DialogInterface;

import com.telbeto.wallet.MainActivity;

public final class ExportWifClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ExportWifClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        exportWif(dialog, which);
    }

    private void exportWif(DialogInterface ignored, int optionWhich) {
        activity.showExportKeyDialog();
    }
}
