/*
 * Handles clicks on dialog buttons and picks one of four actions by mode: copy a recovery key, a
 * WIF or a transaction id to the clipboard, or close a dialog and ask for a fingerprint.
 * ButtonBindingShowListener and DialogShowListener attach it once the dialog is shown. The
 * payload's type must match the mode: a String for modes 0 to 2 and an AlertDialog otherwise.
 */
package app.wallet;

import android.app.AlertDialog;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.Toast;

import com.telbeto.wallet.MainActivity;
import com.telbeto.wallet.R;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int mode;

    public final MainActivity activity;

    /**
     * onClick casts this according to mode, so a mismatched type fails with ClassCastException at
     * click time.
     */
    public final Object payload;

    public ActionClickListener2(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                copyRecoveryKey((String) payload, view);
                return;
            case 1:
                copyWif((String) payload, view);
                return;
            case 2:
                copyTxid((String) payload, view);
                return;
            default:
                unlockWithFingerprint((AlertDialog) payload, view);
        }
    }

    private void copyRecoveryKey(String payload, View ignored) {
        activity.copyToClipboard(activity.getString(R.string.recovery_key), payload);
    }

    /**
     * The delayed task is UiActionRunnable mode 3, given the same WIF. It clears the clipboard
     * only if the clipboard still holds this WIF, so anything copied later is left in place.
     */
    private void copyWif(String wif, View ignored) {
        activity.copyToClipboard(activity.getString(R.string.telbeto_wif), wif);
        // Clear the copied key from the clipboard after 30 seconds
        activity.mainHandler.postDelayed(new UiActionRunnable(activity, wif, 3), 30000);
    }

    private void copyTxid(String txid, View ignored) {
        activity.copyToClipboard("TXID", txid);
    }

    /**
     * The dialog is dismissed in both branches. BiometricPrompt and getMainExecutor need API 28,
     * so older devices get a toast instead. The prompt starts without a CryptoObject, and
     * BiometricUnlockCallback mode 1 handles the result.
     */
    private void unlockWithFingerprint(AlertDialog dialog, View ignored) {
        if (activity.biometricKeys.isBiometricEnabled()) {
            dialog.dismiss();
            if (Build.VERSION.SDK_INT < 28) {
                Toast.makeText(activity, activity.getString(R.string.biometric_not_supported), Toast.LENGTH_LONG).show();
                return;
            } else {
                BiometricPrompt prompt = activity.createBiometricPrompt(activity.getString(R.string.export_private_key_auth_title), activity.getString(R.string.touch_sensor_to_unlock));
                prompt.authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricUnlockCallback(activity, 1));
            }
        } else {
            dialog.dismiss();
        }
    }
}
