package app.wallet;

/**
 * Immutable record of one history entry: its time, amount, confirmations and type.
 */
public final class TransactionRecord {
    public final long time;
    public final String amount;
    public final int confirmations;
    public final String type;

    public TransactionRecord(long time, String amount, int confirmations, String type) {
        this.time = time;
        this.amount = amount;
        this.confirmations = confirmations;
        this.type = type;
    }
}
