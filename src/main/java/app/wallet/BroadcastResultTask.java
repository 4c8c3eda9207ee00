package app.wallet;

import android.app.AlertDialog;

import com.telbeto.wallet.MainActivity;
import com.telbeto.wallet.R;

/**
 * Runs after a transaction broadcast. It wipes the cached outputs, refreshes the balance, shows
 * the broadcast message and restarts the balance sync.
 */
public final class BroadcastResultTask implements Runnable {
    public final MainActivity activity;
    public final long timestamp;
    public final String message;

    public BroadcastResultTask(MainActivity mainActivity, long j, String str) {
        this.activity = mainActivity;
        this.timestamp = j;
        this.message = str;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        activity.cacheBalance(activity.session.getAddress(), this.timestamp);
        activity.balanceOverride = this.timestamp;
        ((WalletDatabaseHelper) activity.utxoStore.backing).getWritableDatabase().delete("utxos", null, null);
        activity.refreshBalance();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.transaction_broadcasted)).setMessage(this.message).setNeutralButton(activity.getString(R.string.copy), null).setPositiveButton(activity.getString(R.string.ok), null).create();
        dialog.setOnShowListener(new DialogShowListener(activity, this.message, 1));
        dialog.show();
        activity.startBalanceSync();
    }
}
