package app.wallet;

import com.telbeto.wallet.MainActivity;

import java.util.Comparator;

/**
 * Orders UTXOs by amount, largest first, because the arguments are swapped.
 */
public final class UtxoComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        Utxo utxo = (Utxo) obj;
        Utxo utxo2 = (Utxo) obj2;
        return Long.compare(utxo2.amountSatoshis, utxo.amountSatoshis);
    }
}
