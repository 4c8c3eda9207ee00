package app.wallet;

/**
 * One unspent output, keyed by txid and vout, with its amount in satoshis.
 */
public final class Utxo {
    public final long amountSatoshis;
    public final String txid;
    public final int vout;

    public Utxo(String txid, int vout, long amountSatoshis) {
        this.txid = txid;
        this.vout = vout;
        this.amountSatoshis = amountSatoshis;
    }
}
