package app.wallet;

/**
 * One unspent output, keyed by txid and vout, with its amount in satoshis.
 */
public final class Utxo {
    public final long amountSatoshis;
    public final String txid;
    public final int vout;

    public Utxo(String str, int i, long j) {
        this.txid = str;
        this.vout = i;
        this.amountSatoshis = j;
    }
}
