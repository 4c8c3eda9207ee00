/*
 * Hosts every screen of the wallet and builds each one in code. onCreate chooses the protection,
 * setup or unlock screen, and the listener classes in app.wallet call the public members back to
 * switch screens, open dialogs and reach the clipboard, camera and fingerprint sensor. Once
 * unlocked, session and the wallet views are shared state: refreshBalance and updateSyncStatus
 * return early while they are null, and showUnlockScreen nulls them all. Background refreshes
 * start through startBalanceSync and are queued again every 15 seconds on mainHandler by
 * scheduleRefresh. sendWithCoinSelection picks outputs, signs a P2PKH spend, broadcasts it through
 * NodeApi and records it in the wallet database.
 */
package com.telbeto.wallet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.wallet.ActionClickListener;
import app.wallet.ActionClickListener2;
import app.wallet.AddressCodec;
import app.wallet.BiometricHelper;
import app.wallet.BiometricUnlockCallback;
import app.wallet.ButtonBindingShowListener;
import app.wallet.ChartBackgroundView;
import app.wallet.CreateWalletClickListener;
import app.wallet.FillTextClickListener;
import app.wallet.FingerprintSetupListener;
import app.wallet.KeyEncryptor;
import app.wallet.ModificationLoginListener;
import app.wallet.NetworkStats;
import app.wallet.NodeApi;
import app.wallet.NoOpClickListener;
import app.wallet.RefreshRunnable;
import app.wallet.SecureStorage;
import app.wallet.ShareAddressListener;
import app.wallet.SignatureHelper;
import app.wallet.UiActionRunnable;
import app.wallet.UnlockClickListener;
import app.wallet.Utxo;
import app.wallet.UtxoComparator;
import app.wallet.Wallet;
import app.wallet.WalletDatabaseHelper;
import app.wallet.WalletRefreshTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.json.JSONObject;

/**
 * The wallet's only screen host. Its UI is built in code, like the dialogs of the listeners in
 * app.wallet, which call back into the members here.
 */
public class MainActivity extends Activity {
    /**
     * SHA-256 of the release signing certificate. The sources do not give it, so this value
     * matches no certificate and every build here counts as modified.
     */
    public static final String RELEASE_CERTIFICATE_SHA256 =
            "0000000000000000000000000000000000000000000000000000000000000000";
    /**
     * Request codes tie the permission and activity results back to startQrScan: the camera
     * request restarts the scan, and the scan result fills destinationField.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_SCAN = 2;

    /** A version-48 Base58Check address: 'L' and 33 more Base58 characters. */
    public static Pattern addressPattern = Pattern.compile("L[1-9A-HJ-NP-Za-km-z]{33}");

    /**
     * In onCreate, its hasCredentials answer chooses between the setup screen and the unlock
     * screen.
     */
    public KeyEncryptor walletKeys;
    /**
     * Supplies the fingerprint cipher and the enabled flag that adds the fingerprint button to the
     * unlock screen and stops a second setup offer.
     */
    public SecureStorage biometricKeys;
    /**
     * Its backing WalletDatabaseHelper holds the utxos and transactions tables that
     * sendWithCoinSelection writes.
     */
    public SecureStorage utxoStore;
    /**
     * The unlocked wallet; while it is null, refreshBalance and startBalanceSync do nothing.
     */
    public Wallet session;
    public NodeApi apiClient;
    /**
     * Holds the last known balance of each address under the key "balance_" plus the address;
     * refreshBalance reads it only while balanceOverride is -1.
     */
    public SharedPreferences balanceCache;
    /** The balance to show in satoshis, -1 while unknown. */
    public long balanceOverride = -1;
    /**
     * Set by startBalanceSync so that a second refresh thread is not started while one is running.
     */
    public boolean refreshStarted;
    public Handler mainHandler;
    public TextView balanceView;
    public TextView historyView;
    /**
     * The field that a QR scan result is written into; the result is dropped while this is null.
     */
    public EditText destinationField;

    private TextView addressView;
    private TextView syncView;
    /**
     * A single shared instance, so scheduleRefresh can remove a pending post of it before queuing
     * it again.
     */
    private final WalletRefreshTask refreshTask = new WalletRefreshTask(this);
    /** The secp256k1 domain that KeyEncryptor's no-argument constructor keeps, for signing. */
    private static final ECDomainParameters SIGNING_CURVE = (ECDomainParameters) new KeyEncryptor().keyHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any screen, because scheduleRefresh posts to it on the main looper.
        mainHandler = new Handler(Looper.getMainLooper());
        walletKeys = new KeyEncryptor(this);
        biometricKeys = new SecureStorage(this);
        apiClient = new NodeApi();
        balanceCache = getSharedPreferences("telbeto_balance", MODE_PRIVATE);
        // The checks run in order: a build that is not release signed and has no modification
        // unlock stops at the protection screen before any wallet check. The unlock flag lives in
        // its own preference file, apart from the balance cache.
        if (!isReleaseSigned() && !getSharedPreferences("telbeto_app_protection", MODE_PRIVATE)
                .getBoolean("modification_unlocked", false)) {
            showProtectionScreen();
        } else if (!walletKeys.hasCredentials()) {
            showSetupScreen();
        } else {
            showUnlockScreen();
        }
    }

    /**
     * Returns true as soon as any signing certificate's SHA-256 hex equals
     * RELEASE_CERTIFICATE_SHA256. An empty certificate list, or no match, gives false.
     */
    private boolean isReleaseSigned() {
        try {
            for (Signature signer : SignatureHelper.getSigningCertificates(this)) {
                if (RELEASE_CERTIFICATE_SHA256.equals(SignatureHelper.sha256Hex(signer.toByteArray()))) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unreadable package counts as not release signed.
        }
        return false;
    }

    private void showProtectionScreen() {
        LinearLayout box = newScreen(R.string.protection_title, R.string.protection_message);
        // Both buttons use ActionClickListener and differ only in the action code passed, 0 or 1.
        addButton(box, R.string.authorize_modification, new ActionClickListener(this, 0));
        addButton(box, R.string.exit, new ActionClickListener(this, 1));
        setContentView(scroll(box));
    }

    private void showSetupScreen() {
        LinearLayout box = newScreen(R.string.setup_title, 0);
        EditText email = createEmailField();
        EditText password = createPasswordField(getString(R.string.password));
        EditText confirm = createPasswordField(getString(R.string.confirm_password));
        box.addView(email);
        box.addView(password);
        box.addView(confirm);
        // CreateWalletClickListener keeps the three fields and reads them only when the button is
        // tapped; recovery and import use ActionClickListener codes 4 and 5.
        addButton(box, R.string.create_wallet, new CreateWalletClickListener(this, email, password, confirm));
        addButton(box, R.string.recover_existing_wallet, new ActionClickListener(this, 4));
        addButton(box, R.string.import_existing_wallet, new ActionClickListener(this, 5));
        setContentView(scroll(box));
    }

    /** Dropping the session and the wallet views ends the refresh loop. */
    public void showUnlockScreen() {
        // Clearing these makes refreshBalance, updateSyncStatus and startBalanceSync return early,
        // and -1 sends the next balance read back to the cache.
        session = null;
        balanceView = null;
        historyView = null;
        addressView = null;
        syncView = null;
        balanceOverride = -1;
        LinearLayout box = newScreen(R.string.unlock_title, 0);
        EditText email = createEmailField();
        EditText password = createPasswordField(getString(R.string.password));
        box.addView(email);
        box.addView(password);
        addButton(box, R.string.unlock, new UnlockClickListener(this, email, password, 0));
        addButton(box, R.string.recover_access, new ActionClickListener(this, 3));
        // The fingerprint button is added only after biometric unlock has been enabled.
        if (biometricKeys.isBiometricEnabled()) {
            addButton(box, R.string.fingerprint, new ActionClickListener(this, 2));
        }
        setContentView(scroll(box));
    }

    /**
     * Returns the view without setting it, so the caller decides when to show it. The chart fills
     * the FrameLayout behind the scrolling column, and the four text views are kept in fields for
     * refreshBalance and updateSyncStatus.
     */
    public View buildWalletScreen() {
        FrameLayout root = new FrameLayout(this);
        root.addView(new ChartBackgroundView(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout box = newScreen(0, 0);
        addressView = addText(box, "", 14);
        balanceView = addText(box, "", 28);
        syncView = addText(box, "", 14);
        // The history view starts with the no-transactions text until something replaces it.
        historyView = addText(box, getString(R.string.no_transactions), 14);
        addButton(box, R.string.receive, new ActionClickListener(this, 6));
        addButton(box, R.string.send, new ActionClickListener(this, 7));
        addButton(box, R.string.export_private_key, new ActionClickListener(this, 8));
        addButton(box, R.string.lock, new ActionClickListener(this, 9));
        root.addView(scroll(box));
        return root;
    }

    public void refreshBalance() {
        // Returns before the wallet screen exists or after locking, so a late refresh result
        // cannot touch views that are gone.
        if (session == null || balanceView == null) {
            return;
        }
        String address = session.getAddress();
        // A balanceOverride of 0 or more wins; otherwise the cached value for this address is
        // used, or 0 if none was ever cached.
        long satoshis = balanceOverride >= 0 ? balanceOverride : balanceCache.getLong("balance_" + address, 0);
        addressView.setText(address);
        // BigDecimal.valueOf(satoshis, 8) moves the point eight places, so 100000000 shows as
        // 1.00000000 and 1234 as 0.00001234.
        balanceView.setText(getString(R.string.balance_value, BigDecimal.valueOf(satoshis, 8).toPlainString()));
    }

    public void updateSyncStatus(NetworkStats stats) {
        if (syncView == null || stats == null) {
            return;
        }
        // Locale.US keeps a decimal point whatever the device language, so 99.5 becomes "99.50".
        String percent = String.format(Locale.US, "%.2f", stats.percent());
        // Offline, only the percentage is shown; blocks, headers and peers are shown only when
        // online.
        syncView.setText(stats.online
                ? getString(R.string.sync_status, percent, stats.blocks, stats.headers, stats.peers)
                : getString(R.string.sync_status_offline, percent));
    }

    public void cacheBalance(String address, long satoshis) {
        // The key matches the one refreshBalance reads, and apply writes it in the background.
        balanceCache.edit().putLong("balance_" + address, satoshis).apply();
    }

    /** Starts one background refresh; refreshStarted is cleared when it ends. */
    public void startBalanceSync() {
        // Does nothing without a session, so no refresh starts through here while the app is
        // locked.
        if (refreshStarted || session == null) {
            return;
        }
        refreshStarted = true;
        // The network work runs on a new thread, off the main looper.
        new Thread(new RefreshRunnable(this, 0)).start();
    }

    public void scheduleRefresh() {
        // Removing first keeps at most one refresh queued however often this runs; 15000 ms is the
        // 15-second period.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, 15000L);
    }

    public void showRecoveryKey(String key, byte[] master) {
        // The dialog cannot be cancelled, so Continue is the only way on; it passes master to
        // FingerprintSetupListener. The Copy button gets no listener here, because
        // ButtonBindingShowListener binds it once the dialog is shown, and a button bound that way
        // does not close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.recovery_key_title))
                .setMessage(getString(R.string.recovery_key_message, key))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.copy), null)
                .setPositiveButton(getString(R.string.continue_action), new FingerprintSetupListener(this, master, 1))
                .create();
        dialog.setOnShowListener(new ButtonBindingShowListener(this, dialog, key, 0));
        dialog.show();
    }

    public void offerFingerprintSetup(byte[] master) {
        // BiometricPrompt exists from API 28 on, and a fingerprint that is already enabled is not
        // offered again.
        if (Build.VERSION.SDK_INT < 28 || biometricKeys.isBiometricEnabled()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.enable_fingerprint_title))
                .setMessage(getString(R.string.enable_fingerprint_message))
                .setPositiveButton(getString(R.string.enable), new FingerprintSetupListener(this, master, 0))
                .setNegativeButton(getString(R.string.later), null)
                .show();
    }

    public void showReceiveDialog() {
        // Needs an unlocked session. Without a loaded wallet, the request goes to a background
        // thread instead of showing an address.
        if (!session.hasWallet()) {
            new Thread(new UiActionRunnable(this, new RefreshRunnable(this, 3), 0)).start();
            return;
        }
        String address = session.getAddress();
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.receive_title, "XLN"))
                .setMessage(address)
                .setPositiveButton(getString(R.string.copy), new ShareAddressListener(this, address, 0))
                .setNeutralButton(getString(R.string.share), new ShareAddressListener(this, address, 1))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    public void showSendDialog() {
        // As in showReceiveDialog, the dialog waits until a wallet is loaded, and the work goes to
        // a background thread.
        if (!session.hasWallet()) {
            new Thread(new UiActionRunnable(this, new RefreshRunnable(this, 2), 0)).start();
            return;
        }
        LinearLayout box = newDialogBox();
        EditText destination = createTextField(getString(R.string.destination_address));
        EditText amount = createTextField(getString(R.string.amount));
        // This sets a numeric keyboard with a decimal point. The amount text is read on Send by
        // ModificationLoginListener.
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LinearLayout row = new LinearLayout(this);
        // Paste and Scan both write into the destination field, through FillTextClickListener
        // codes 2 and 1.
        addButton(row, R.string.paste, new FillTextClickListener(this, destination, 2));
        addButton(row, R.string.scan_qr, new FillTextClickListener(this, destination, 1));
        box.addView(destination);
        box.addView(row);
        box.addView(amount);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.send_title))
                .setView(box)
                .setPositiveButton(getString(R.string.send), new ModificationLoginListener(this, destination, amount, 1))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    public void showExportKeyDialog() {
        LinearLayout box = newDialogBox();
        EditText password = createPasswordField(getString(R.string.password));
        box.addView(password);
        // The buttons start with null listeners; ButtonBindingShowListener attaches the real ones
        // once the dialog is shown, so a wrong password leaves the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.export_private_key))
                .setMessage(getString(R.string.export_private_key_message))
                .setView(box)
                .setPositiveButton(getString(R.string.unlock), null)
                .setNeutralButton(getString(R.string.fingerprint), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dialog.setOnShowListener(new ButtonBindingShowListener(this, dialog, password, 1));
        dialog.show();
    }

    /** The WIF is the prefix 198, the 32-byte key and the compression flag 1, in Base58Check. */
    public void showPrivateKeyWif() {
        try {
            // Arrays.copyOf pads to 33 bytes, so a 32-byte key gets one extra byte, which is then
            // set to 1.
            byte[] key = Arrays.copyOf(session.loadPrivateKey(), 33);
            key[32] = 1;
            String wif = AddressCodec.encodeBase58Check(198, key);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.telbeto_wif))
                    .setMessage(wif)
                    .setNeutralButton(getString(R.string.copy), null)
                    .setPositiveButton(getString(R.string.ok), null)
                    .create();
            // Bound after showing, so tapping Copy does not close the dialog.
            dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setOnClickListener(new ActionClickListener2(this, wif, 1)));
            dialog.show();
        } catch (RuntimeException e) {
            Toast.makeText(this, describeError(e), Toast.LENGTH_LONG).show();
        }
    }

    public void startFingerprintUnlock() {
        // Both BiometricPrompt and getMainExecutor need API 28.
        if (Build.VERSION.SDK_INT < 28) {
            Toast.makeText(this, getString(R.string.biometric_not_supported), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The cipher is wrapped in a CryptoObject, so a successful fingerprint authorizes that
            // cipher. BiometricUnlockCallback gets the result on the main executor.
            Cipher cipher = biometricKeys.getBiometricCipher();
            createBiometricPrompt(getString(R.string.unlock_with_fingerprint), getString(R.string.touch_sensor_to_unlock))
                    .authenticate(BiometricHelper.newCryptoObject(cipher), new CancellationSignal(), getMainExecutor(),
                            new BiometricUnlockCallback(this, 0));
        } catch (RuntimeException e) {
            Toast.makeText(this, describeError(e), Toast.LENGTH_LONG).show();
        }
    }

    /** A fresh prompt each time: the framework cancels a second authenticate on the same one. */
    public BiometricPrompt createBiometricPrompt(String title, String subtitle) {
        // BiometricPrompt.Builder.build requires a negative button, so a cancel button with
        // NoOpClickListener is always set.
        return BiometricHelper.newBiometricPromptBuilder(this)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButton(getString(R.string.cancel), getMainExecutor(), new NoOpClickListener())
                .build();
    }

    public void startQrScan() {
        // Without camera permission, the scan waits for onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        startActivityForResult(new Intent(this, QrScannerActivity.class), REQUEST_SCAN);
    }

    /** The scanner itself closes as cancelled when the permission was refused. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            startActivityForResult(new Intent(this, QrScannerActivity.class), REQUEST_SCAN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan that returns data fills the field, and only while
        // destinationField is set; a cancelled scan changes nothing.
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && data != null && destinationField != null) {
            destinationField.setText(data.getStringExtra("com.telbeto.wallet.QR_VALUE"));
        }
    }

    /**
     * After copying, a short toast names the label.
     */
    public void copyToClipboard(String label, String text) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(label, text));
        Toast.makeText(this, getString(R.string.copied, label), Toast.LENGTH_SHORT).show();
    }

    public String readClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Returns an empty string when there is no clipboard service, no clip, or a clip with no
        // items, so callers never get null.
        if (clipboard == null || !clipboard.hasPrimaryClip() || clipboard.getPrimaryClip().getItemCount() == 0) {
            return "";
        }
        CharSequence text = clipboard.getPrimaryClip().getItemAt(0).coerceToText(this);
        // coerceToText turns non-text items into text, and trimming drops pasted spaces and
        // newlines, so " abc\n" gives "abc".
        return text == null ? "" : text.toString().trim();
    }

    public String describeError(Exception e) {
        // With a null message, the class name is used. A cause with a message is added in
        // brackets, so a failed broadcast reads "API broadcast failed. (x)".
        String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        Throwable cause = e.getCause();
        return cause == null || cause.getMessage() == null ? message : message + " (" + cause.getMessage() + ")";
    }

    public int toPx(int dp) {
        // Rounds dp times the screen density: 24 dp at density 2.0 gives 48 px, and 10 dp at 1.5
        // gives 15 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public EditText createTextField(String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        return field;
    }

    public EditText createPasswordField(String hint) {
        EditText field = createTextField(hint);
        // This replaces the plain text input type set by createTextField and keeps the hint and
        // single line.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return field;
    }

    public EditText createEmailField() {
        EditText field = createTextField(getString(R.string.email));
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        return field;
    }

    /**
     * Spends the largest outputs first until the amount and the fee are covered, sends the change
     * back to the wallet's own address, signs every input and broadcasts the transaction. The flag
     * is passed as false by the send task, and nothing gives it a meaning here.
     */
    public String sendWithCoinSelection(ArrayList utxos, String destination, long amount, long feePerKb, boolean flag) {
        // Both addresses are decoded to their hashes before any database write.
        byte[] privateKey = session.loadPrivateKey();
        byte[] ownHash = AddressCodec.decodeAddress(session.getAddress());
        byte[] recipientHash = AddressCodec.decodeAddress(destination);
        // Every output passed in is written to the utxos table before selection starts, and a
        // conflicting row is replaced, so the outputs stay stored even if the send fails later.
        SQLiteDatabase db = ((WalletDatabaseHelper) utxoStore.backing).getWritableDatabase();
        long now = System.currentTimeMillis() / 1000L;
        ArrayList<Utxo> sorted = new ArrayList<>();
        for (Object item : utxos) {
            Utxo utxo = (Utxo) item;
            sorted.add(utxo);
            ContentValues row = new ContentValues();
            row.put("txid", utxo.txid);
            row.put("vout", utxo.vout);
            row.put("amount_satoshis", utxo.amountSatoshis);
            row.put("created_at", now);
            db.insertWithOnConflict("utxos", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        }
        // UtxoComparator's order decides which outputs are taken first.
        sorted.sort(new UtxoComparator());
        List<Utxo> selected = new ArrayList<>();
        long total = 0;
        long fee = 0;
        for (Utxo utxo : sorted) {
            selected.add(utxo);
            total += utxo.amountSatoshis;
            // Legacy P2PKH size: 148 bytes an input, 34 an output (payment and change), 10 more.
            fee = ((148L * selected.size() + 34L * 2 + 10L) * feePerKb + 999L) / 1000L;
            // The fee grows with each input. At feePerKb 1234, one input gives 226 bytes and
            // (226*1234+999)/1000 = 279 satoshis, rounded up. The loop stops at the first run of
            // outputs that covers the amount plus the fee.
            if (total >= amount + fee) {
                break;
            }
        }
        // An empty list leaves total and fee at 0, so any positive amount fails here; the message
        // shows amount plus fee in coins.
        if (total < amount + fee) {
            throw new IllegalStateException(getString(R.string.insufficient_funds,
                    BigDecimal.valueOf(amount + fee, 8).toPlainString()));
        }
        // This is never negative, because the check above ensures total covers amount plus fee.
        long change = total - amount - fee;
        byte[][] scripts = new byte[selected.size()][];
        byte[] ownScript = KeyEncryptor.p2pkhScript(ownHash);
        byte[] publicKey = session.ecKeys.publicKeyFromPrivate(privateKey);
        for (int i = 0; i < selected.size(); i++) {
            // Each input gets its own serialization to sign: index i and the wallet's own script
            // are passed, and the scripts are null because nothing is signed yet.
            byte[] unsigned = KeyEncryptor.serializeTransaction(selected, null, i, ownScript, recipientHash, ownHash, amount, change);
            byte[] preimage = Arrays.copyOf(unsigned, unsigned.length + 4);
            preimage[unsigned.length] = 1; // SIGHASH_ALL as 01000000
            // The double SHA-256 of the preimage is the digest that is signed.
            byte[] signature = sign(AddressCodec.sha256(AddressCodec.sha256(preimage)), privateKey);
            ByteArrayOutputStream script = new ByteArrayOutputStream();
            // The unlocking script pushes the DER signature followed by the hash-type byte 1, then
            // the public key. One-byte push lengths are enough, because a DER secp256k1 signature
            // is at most 72 bytes.
            script.write(signature.length + 1);
            script.write(signature, 0, signature.length);
            script.write(1);
            script.write(publicKey.length);
            script.write(publicKey, 0, publicKey.length);
            scripts[i] = script.toByteArray();
        }
        // The final serialization carries all the scripts, with index -1, and gives the bytes that
        // are broadcast.
        byte[] raw = KeyEncryptor.serializeTransaction(selected, scripts, -1, null, recipientHash, ownHash, amount, change);
        String hex = toHex(raw);
        try {
            // A reply with an error key ends the send before anything is recorded, and a
            // JSONException is wrapped as "API broadcast failed.".
            JSONObject result = NodeApi.broadcastTransaction(new JSONObject().put("hex", hex));
            if (result.has("error")) {
                throw new IllegalStateException(result.getString("error"));
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException("API broadcast failed.", e);
        }
        // The txid is the double SHA-256 of the raw transaction with its byte order reversed,
        // which is the usual order for display.
        byte[] hash = AddressCodec.sha256(AddressCodec.sha256(raw));
        for (int i = 0; i < hash.length / 2; i++) {
            byte swap = hash[i];
            hash[i] = hash[hash.length - 1 - i];
            hash[hash.length - 1 - i] = swap;
        }
        String txid = toHex(hash);
        ContentValues sent = new ContentValues();
        sent.put("txid", txid);
        sent.put("raw_tx", hex);
        sent.put("direction", "sent");
        sent.put("amount_satoshis", amount);
        sent.put("created_at", now);
        // The row is stored as sent, with only the amount paid, not the change or the fee.
        db.insertWithOnConflict("transactions", null, sent, SQLiteDatabase.CONFLICT_REPLACE);
        return txid;
    }

    /** Deterministic ECDSA (RFC 6979) over secp256k1, low S, DER encoded. */
    private static byte[] sign(byte[] digest, byte[] privateKey) {
        ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
        signer.init(true, new ECPrivateKeyParameters(new BigInteger(1, privateKey), SIGNING_CURVE));
        BigInteger[] rs = signer.generateSignature(digest);
        // Low S: an s above n/2 is replaced by n - s. The signature still verifies, and each
        // signature has only one accepted form.
        BigInteger s = rs[1].compareTo(SIGNING_CURVE.getN().shiftRight(1)) > 0 ? SIGNING_CURVE.getN().subtract(rs[1]) : rs[1];
        try {
            // The DER encoding is a SEQUENCE of the two INTEGERs r and s.
            return new DERSequence(new ASN1Integer[] {new ASN1Integer(rs[0]), new ASN1Integer(s)}).getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to encode the signature.", e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // & 0xff stops sign extension, so the byte -1 prints as "ff" and every byte prints as
            // exactly two characters.
            out.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return out.toString();
    }

    private LinearLayout newScreen(int titleId, int messageId) {
        LinearLayout box = newDialogBox();
        // Widens the 10 dp side padding set by newDialogBox to 24 dp on every side.
        box.setPadding(toPx(24), toPx(24), toPx(24), toPx(24));
        // A zero id skips the title or message, as buildWalletScreen does with (0, 0).
        if (titleId != 0) {
            addText(box, getString(titleId), 22);
        }
        if (messageId != 0) {
            addText(box, getString(messageId), 15);
        }
        return box;
    }

    private LinearLayout newDialogBox() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(toPx(10), 0, toPx(10), 0);
        return box;
    }

    private TextView addText(LinearLayout box, String text, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setPadding(0, toPx(6), 0, toPx(6));
        box.addView(view);
        return view;
    }

    private void addButton(LinearLayout box, int textId, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(getString(textId));
        button.setOnClickListener(listener);
        box.addView(button);
    }

    private ScrollView scroll(LinearLayout box) {
        // Every screen sits in a ScrollView, so tall forms still fit short displays.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        return scroll;
    }
}
