/*
 * Runs one step of the balance refresh cycle, chosen by action code. Code 0 fetches balance,
 * network status and transactions off the UI thread and posts the result. Code 1 clears the
 * refreshStarted flag on the UI thread, 2 opens the send dialog, and any other code opens the
 * receive dialog.
 */
package app.wallet;

import com.telbeto.wallet.MainActivity;

import java.util.ArrayList;

public final class RefreshRunnable implements Runnable{

        public final int action;
        public final MainActivity activity;
        
        public RefreshRunnable(MainActivity activity,int action){
            this.action=action;
            this.activity=activity;
        }
        
        @Override public void run() {
            if (action==0){
                try {
                    // Read once: a Lock during the fetches drops the session.
                    String address = activity.session.getAddress();
                    long balance = activity.apiClient.fetchBalance(address);
                    NetworkStats stats = activity.apiClient.fetchStatus();
                    ArrayList transactions = activity.apiClient.fetchTransactions(address);
                    long cached = activity.balanceCache == null ? 0 : activity.balanceCache.getLong("balance_" + address, 0);
                    long visible = balance;
                    // A zero balance with no transactions while the cache holds, say, 5000 shows
                    // 5000 and leaves the cache alone; any other result is cached and shown.
                    if (balance == 0 && transactions.isEmpty() && cached > 0) {
                        visible = cached;
                    } else {
                        activity.cacheBalance(address, balance);
                    }
                    activity.runOnUiThread(new TransactionListUpdater(activity, visible, stats, transactions));
                } catch ( IllegalStateException e) {
                    // A failed refresh leaves the current screen as it is.
                } finally {
                    // Posted from finally, so the flag is cleared after a failed fetch as well as
                    // a successful one.
                    activity.runOnUiThread(new RefreshRunnable(activity,1));
                }
                
            } else if (action==1){
                activity.refreshStarted = false;
            } else if (action==2){
                activity.showSendDialog();
            } else {
                activity.showReceiveDialog();
            }
            
            
        }
    }
