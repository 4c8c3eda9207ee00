/*
 * Dialog button listener used after a wallet is opened. Mode 0 turns on fingerprint unlock: it
 * prepares an AES/GCM encryption cipher with SecureStorage.getBiometricKey and passes it to a
 * BiometricPrompt, and BiometricEnableCallback is given the key bytes. Any other mode shows the
 * wallet screen, starts balance refresh, sync and scheduled refresh, offers fingerprint setup for
 * the same bytes, and then asks the user to back up the WIF.
 */
package app.wallet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.Toast;

import com.telbeto.wallet.MainActivity;
import com.telbeto.wallet.R;

import javax.crypto.Cipher;

public final class FingerprintSetupListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final MainActivity activity;

    public final byte[] bytes;

    public FingerprintSetupListener(MainActivity activity, byte[] bytes, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.bytes = bytes;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                enableFingerprint(bytes, dialog, which);
                return;
            default:
                openWallet(bytes, dialog, which);
                return;
        }
    }

    /**
     * Errors from setting up the cipher are rewrapped as IllegalStateException, which is a
     * RuntimeException. The outer catch therefore reports them, like prompt failures, as a toast
     * instead of letting the click crash.
     */
    private void enableFingerprint(byte[] wifBytes, DialogInterface ignored, int optionWhich) {
        if (Build.VERSION.SDK_INT < 28) {
            Toast.makeText(activity, activity.getString(R.string.biometric_not_supported), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Cipher cipher;
            try {
                cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, SecureStorage.getBiometricKey());
            } catch (Exception err) {
                throw new IllegalStateException("Unable to start biometric setup.", err);
            }
            BiometricPrompt prompt = activity.createBiometricPrompt(activity.getString(R.string.enable_fingerprint_title), activity.getString(R.string.touch_sensor_to_enable));
            BiometricHelper.noOp();
            // Wrapping the cipher in a CryptoObject ties it to this authentication attempt. The
            // callback gets wifBytes alongside the result.
            prompt.authenticate(BiometricHelper.newCryptoObject(cipher), new CancellationSignal(), activity.getMainExecutor(), new BiometricEnableCallback(activity, wifBytes));
        } catch (RuntimeException err) {
            Toast.makeText(activity, activity.describeError(err), Toast.LENGTH_LONG).show();
        }
    }

    private void openWallet(byte[] wifBytes, DialogInterface ignored, int optionWhich) {
        activity.setContentView(activity.buildWalletScreen());
        activity.refreshBalance();
        activity.startBalanceSync();
        activity.scheduleRefresh();
        activity.offerFingerprintSetup(wifBytes);
        // A null negative listener still closes the dialog, so the Later button just dismisses it.
        // The positive button opens the export dialog.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.backup_wif_title))
                .setMessage(activity.getString(R.string.backup_wif_message))
                .setPositiveButton(activity.getString(R.string.export_wif), new ExportWifClickListener(activity))
                .setNegativeButton(activity.getString(R.string.later), null)
                .show();
    }
}
