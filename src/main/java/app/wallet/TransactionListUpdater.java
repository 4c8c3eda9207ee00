/*
 * Runnable that pushes a fetched balance, sync stats and recent transactions into the activity's
 * views. It sets balanceOverride before calling refreshBalance, updates the sync status, and
 * writes at most three transactions into historyView, one per line.
 */
package app.wallet;

import com.telbeto.wallet.MainActivity;
import com.telbeto.wallet.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class TransactionListUpdater implements Runnable {
    public final MainActivity activity;

    public final long balance;

    public final NetworkStats stats;

    public final ArrayList transactions;

    public TransactionListUpdater(MainActivity activity, long confirmed, NetworkStats stats, ArrayList recent) {
        this.activity = activity;
        this.balance = confirmed;
        this.stats = stats;
        this.transactions = recent;
    }

    @Override
    public final void run() {
        showTransactions(balance, stats, transactions);
    }

    private void showTransactions(long confirmed, NetworkStats stats, ArrayList recent) {
        activity.balanceOverride = confirmed;
        activity.refreshBalance();
        activity.updateSyncStatus(stats);
        // When historyView is null, the balance and sync status are still updated and only the
        // list is skipped. An empty list shows the no_transactions text.
        if (activity.historyView != null) {
            if (recent.isEmpty()) {
                activity.historyView.setText(activity.getString(R.string.no_transactions));
            } else {
                StringBuilder builder = new StringBuilder();
                int shown = Math.min(3, recent.size());
                for (int index = 0; index < shown; index++) {
                    // Elements are cast to TransactionRecord, so the list must hold only those.
                    // Any type other than "sent" is labelled as received. Each line reads as:
                    // label, amount and unit, then confirmations and an optional date, separated
                    // by " | ".
                    TransactionRecord tx = (TransactionRecord) recent.get(index);
                    if (index > 0) {
                        builder.append("\n");
                    }
                    builder.append("sent".equals(tx.type) ? activity.getString(R.string.transaction_sent)
                            : activity.getString(R.string.transaction_received));
                    builder.append(" ").append(tx.amount).append(" XLN");
                    builder.append(" | ").append(tx.confirmations).append(" conf");
                    // time is in seconds. A value of 0 or less omits the date. The 1000L
                    // factor makes the millisecond product a long.
                    if (tx.time > 0) {
                        // SimpleDateFormat uses the device's default time zone, so the same
                        // timestamp can show a different day on different devices.
                        builder.append(" | ").append(new SimpleDateFormat("dd/MM/yyyy", Locale.US)
                                .format(new Date(tx.time * 1000L)));
                    }
                }
                activity.historyView.setText(builder.toString());
            }
        }
    }
}
