package app.wallet;

import com.telbeto.wallet.MainActivity;

/**
 * Re-posts itself every 15 s. The loop ends by itself once the session, wallet or balance view is
 * gone.
 */
public final class WalletRefreshTask implements Runnable {
    public final MainActivity activity;

    public WalletRefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.session == null || !activity.session.hasWallet() || activity.balanceView == null) {
            return;
        }
        activity.startBalanceSync();
        activity.mainHandler.postDelayed(this, 15000L);
    }
}
