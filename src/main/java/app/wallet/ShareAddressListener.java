/*
 * Dialog button listener for a receive address. Mode 0 copies the address to the clipboard, and
 * any other mode opens the system share sheet with it.
 */
package app.wallet;

import android.content.DialogInterface;
import android.content.Intent;

import com.telbeto.wallet.MainActivity;
import com.telbeto.wallet.R;

public final class ShareAddressListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final MainActivity activity;

    public final String value;

    public ShareAddressListener(MainActivity activity, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                copyAddress(value, dialog, which);
                return;
            default:
                shareAddress(value, dialog, which);
                return;
        }
    }

    private void copyAddress(String address, DialogInterface ignored, int optionWhich) {
        activity.copyToClipboard(activity.getString(R.string.telbeto_address), address);
    }

    /**
     * The address is sent as plain text in EXTRA_TEXT, with a subject built from the receive_title
     * string and the coin ticker. createChooser makes the user pick the target app each time.
     */
    private void shareAddress(String address, DialogInterface ignored, int optionWhich) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.receive_title, "XLN"));
        share.putExtra(Intent.EXTRA_TEXT, address);
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_address)));
    }
}
