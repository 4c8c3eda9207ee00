package app.wallet;

/**
 * Immutable record of a transaction output and its address.
 */
public final class TransactionRecord {
    public final long createdAt;
    public final String txid;
    public final int vout;
    public final String address;

    public TransactionRecord(long j, String str, int i, String str2) {
        this.createdAt = j;
        this.txid = str;
        this.vout = i;
        this.address = str2;
    }
}
