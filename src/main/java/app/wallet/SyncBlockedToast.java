/*
 * Runnable that shows the api_not_synced_address_blocked message as a long toast. The sync percent
 * is formatted to two decimals in Locale.US, so 99.5 reads 99.50. checkApiSync posts it to the UI
 * thread when the node is offline or below full sync.
 */
package app.wallet;

import android.widget.Toast;

import com.telbeto.wallet.MainActivity;
import com.telbeto.wallet.R;

import java.util.Locale;

public final class SyncBlockedToast implements Runnable {
    public final MainActivity activity;

    public final double percent;

    public SyncBlockedToast(MainActivity activity, double percent) {
        this.activity = activity;
        this.percent = percent;
    }

    @Override
    public final void run() {
        showToast(percent);
    }

    private void showToast(double percent) {
        Toast.makeText(activity, activity.getString(R.string.api_not_synced_address_blocked, String.format(Locale.US, "%.2f", percent)), Toast.LENGTH_LONG).show();
    }
}
