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
}
