/*
 * Runnable whose mode picks one of five small tasks, with first and second cast to match. first is
 * the MainActivity for modes 0 to 3 and a CameraInstance otherwise. Mode 0 checks node sync and
 * either blocks wallet creation with a toast or hands off to WalletTaskRunnable mode 1. Modes 1
 * and 2 toast an error, mode 3 clears a copied WIF from the clipboard, and any other mode applies
 * camera parameters.
 */
package app.wallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraParametersCallback;
import com.telbeto.wallet.MainActivity;
import com.telbeto.wallet.R;

public final class UiActionRunnable implements Runnable {
    public final int mode;

    public final Object first;

    public final Object second;

    public UiActionRunnable(Object activity, Object argument, int mode) {
        this.mode = mode;
        this.first = activity;
        this.second = argument;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                checkApiSync((Runnable) second, (MainActivity) first);
                return;
            case 1:
                showRuntimeError((RuntimeException) second, (MainActivity) first);
                return;
            case 2:
                showError((Exception) second, (MainActivity) first);
                return;
            case 3:
                clearCopiedWif((String) second, (MainActivity) first);
                return;
            default:
                applyCameraParameters((CameraParametersCallback) second, (CameraInstance) first);
        }
    }

    /**
     * fetchStatus is a network call, and every outcome is posted through runOnUiThread so the
     * toasts and wallet creation run on the UI thread. onApiReady only runs when the node is
     * online and reports 100 percent; a node at 99.99 is blocked.
     */
    private void checkApiSync(final Runnable onApiReady, final MainActivity activity) {
        try {
            NetworkStats stats = activity.apiClient.fetchStatus();
            double percent = stats.percent();
            if (!stats.online) {
                activity.runOnUiThread(new SyncBlockedToast(activity, percent));
                return;
            }
            if (percent < 100.0) {
                activity.runOnUiThread(new SyncBlockedToast(activity, percent));
                return;
            }
            activity.runOnUiThread(new WalletTaskRunnable(activity, stats, onApiReady, 1));
        } catch (RuntimeException err) {
            activity.runOnUiThread(new UiActionRunnable(activity, err, 1));
        }
    }

    private void showRuntimeError(final RuntimeException err, final MainActivity activity) {
        Toast.makeText(activity, activity.describeError(err), Toast.LENGTH_LONG).show();
    }

    private void showError(final Exception err, final MainActivity activity) {
        Toast.makeText(activity, activity.describeError(err), Toast.LENGTH_LONG).show();
    }

    /**
     * Runs 30 seconds after copyWif. The clip is overwritten only if its first item, coerced to
     * text, still equals this WIF, so anything the user copied since is kept. A missing or empty
     * clip returns early.
     */
    private void clearCopiedWif(String wif, MainActivity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip() || clipboard.getPrimaryClip() == null || clipboard.getPrimaryClip().getItemCount() == 0) {
            return;
        }

        CharSequence current = clipboard.getPrimaryClip().getItemAt(0).coerceToText(activity);

        if (current != null && wif.contentEquals(current)) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            Toast.makeText(activity, activity.getString(R.string.clipboard_cleared), Toast.LENGTH_SHORT).show();

        }
    }

    private void applyCameraParameters(final CameraParametersCallback callback, final CameraInstance instance) {
        instance.changeCameraParameters(callback);
    }
}
