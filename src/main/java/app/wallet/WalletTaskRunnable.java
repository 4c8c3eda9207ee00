/*
 * Runnable with two jobs chosen by mode. Mode 0, which ModificationLoginListener starts on its own
 * thread, validates a destination and amount, fetches spendable outputs and the fee rate, sends
 * through sendWithCoinSelection, and posts the new balance and txid to BroadcastResultTask. Any
 * failure is posted as UiActionRunnable mode 2. Any other mode, posted by checkApiSync, creates a
 * random private key, saves it with its address, and then runs the waiting task.
 */
package app.wallet;

import android.widget.Toast;

import com.telbeto.wallet.MainActivity;
import com.telbeto.wallet.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

public final class WalletTaskRunnable implements Runnable {
    public final int mode;

    public final MainActivity activity;

    public final Object first;

    public final Object second;

    public WalletTaskRunnable(MainActivity activity, Object destinationAddress, Object destinationAmount, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = destinationAddress;
        this.second = destinationAmount;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                String destinationAddress = (String) first;
                String destinationAmount = (String) second;
                try {
                    String destination = null;
                    if (destinationAddress != null) {
                        // find accepts the first match anywhere in the trimmed text, so extra
                        // words around a pasted address still yield just the address. No match
                        // leaves destination null.
                        var matcher = MainActivity.addressPattern.matcher(destinationAddress.trim());
                        if (matcher.find()) {
                            destination = matcher.group();
                        }
                    }
                    if (destination == null) {
                        throw new IllegalStateException(activity.getString(R.string.invalid_destination_address));
                    }
                    // Commas become points and the value is scaled by 10^8 into base units, so
                    // "1,5" gives 150000000. longValueExact throws on more than eight decimals or
                    // on a value too large for a long, and bad text throws NumberFormatException.
                    // Both reach the outer catch.
                    long amount = new BigDecimal(destinationAmount.trim().replace(',', '.')).movePointRight(8).longValueExact();
                    if (amount <= 0) {
                        throw new IllegalStateException(activity.getString(R.string.invalid_amount));
                    }
                    ArrayList available = activity.apiClient.fetchUtxos(activity.session.getAddress());
                    if (available.isEmpty()) {
                        throw new IllegalStateException(activity.getString(R.string.no_utxos_available));
                    }
                    long feePerKb;
                    try {
                        var feeData = NodeApi.getJson("/api/fee");
                        if (feeData.has("feePerKbSatoshis")) {
                            feePerKb = feeData.getLong("feePerKbSatoshis");
                        } else {
                            // When feePerKbSatoshis is absent, the decimal feePerKb is scaled by
                            // 10^8 and truncated by longValue, so "0.001" gives 100000.
                            feePerKb = new BigDecimal(feeData.getString("feePerKb")).movePointRight(8).longValue();
                        }
                    } catch (Exception err) {
                        throw new IllegalStateException("API fee sync failed.", err);
                    }
                    var txid = activity.sendWithCoinSelection(available, destination, amount, feePerKb, false);
                    long confirmed = activity.apiClient.fetchBalance(activity.session.getAddress());
                    activity.runOnUiThread(new BroadcastResultTask(activity, confirmed, txid));
                } catch (Exception err) {
                    activity.runOnUiThread(new UiActionRunnable(activity, err, 2));
                }
                break;
            }
            default: {
                NetworkStats stats = (NetworkStats) first;
                Runnable next = (Runnable) second;
                Wallet session = activity.session;
                AddressCodec ecKeys = session.ecKeys;
                BigInteger candidate;
                // Draw random 256-bit values until one lies in [PRIVATE_KEY_MIN, n)
                do {
                    candidate = new BigInteger(256, ecKeys.random);
                } while (candidate.compareTo(AddressCodec.PRIVATE_KEY_MIN) < 0 || candidate.compareTo(ecKeys.curve.getN()) >= 0);
                // toByteArray returns minimal two's complement bytes. The result can be 33 bytes
                // with a leading zero sign byte, or shorter than 32 bytes for a small value. The
                // copy right-aligns at most the last 32 bytes: 33 bytes lose the sign byte, and 31
                // bytes get one zero byte of padding on the left.
                byte[] raw = candidate.toByteArray();
                byte[] privateKey = new byte[32];
                int length = Math.min(raw.length, 32);
                System.arraycopy(raw, raw.length - length, privateKey, 32 - length, length);
                // saveWallet receives its own copy of the key bytes. The toast and next.run follow
                // only after saving returns.
                session.saveWallet(ecKeys.toAddress(privateKey), Arrays.copyOf(privateKey, 32));
                activity.refreshBalance();
                activity.updateSyncStatus(stats);
                Toast.makeText(activity, activity.getString(R.string.wallet_created_api_ready), Toast.LENGTH_SHORT).show();
                next.run();
            }
        }
    }
}
