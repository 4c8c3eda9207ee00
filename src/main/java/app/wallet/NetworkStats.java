package app.wallet;

/**
 * Immutable value holder; all fields are set once in the constructor.
 */
public final class NetworkStats {
    public final boolean online;
    public final long blocks;
    public final long headers;
    public final double progress;
    public final int peers;

    public NetworkStats(boolean online, long blocks, long headers, double progress, int peers) {
        this.online = online;
        this.blocks = blocks;
        this.headers = headers;
        this.progress = progress;
        this.peers = peers;
    }

    public double percent() {
        // A progress of 1.0 or less is a fraction, and anything larger is already a percentage.
        // For example, 0.995 gives 99.5 and 99.5 stays 99.5.
        return progress <= 1.0 ? progress * 100.0 : progress;
    }
}
