package app.wallet;

import android.app.AlertDialog;

import com.telbeto.wallet.MainActivity;
import com.telbeto.wallet.R;

/**
 * Runs after a transaction broadcast. It wipes the cached outputs, refreshes the balance, shows
 * the broadcast txid and restarts the balance sync.
 */
public final class BroadcastResultTask implements Runnable {
    public final MainActivity activity;
    public final long balance;
    public final String txid;

    public BroadcastResultTask(MainActivity activity, long balance, String txid) {
        this.activity = activity;
        this.balance = balance;
        this.txid = txid;
    }

    @Override
    public final void run() {
        activity.cacheBalance(activity.session.getAddress(), balance);
        activity.balanceOverride = balance;
        ((WalletDatabaseHelper) activity.utxoStore.backing).getWritableDatabase().delete("utxos", null, null);
        activity.refreshBalance();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.transaction_broadcasted)).setMessage(txid).setNeutralButton(activity.getString(R.string.copy), null).setPositiveButton(activity.getString(R.string.ok), null).create();
        dialog.setOnShowListener(new DialogShowListener(activity, txid, 1));
        dialog.show();
        activity.startBalanceSync();
    }
}
