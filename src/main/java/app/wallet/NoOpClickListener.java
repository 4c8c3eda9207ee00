/*
 * Dialog button listener that ignores the click. An AlertDialog button that uses it still closes
 * the dialog as usual.
 */
package app.wallet;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ignoreClick(dialog, which);
    }

    private void ignoreClick(final DialogInterface ignored, final int optionWhich) {}
}
