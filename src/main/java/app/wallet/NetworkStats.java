package app.wallet;

/**
 * Immutable value holder; all fields are set once in the constructor.
 */
public final class NetworkStats {
    public final boolean enabled;
    public final long startTime;
    public final long endTime;
    public final double ratio;
    public final int count;

    public NetworkStats(boolean z, long j, long j2, double d, int i) {
        this.enabled = z;
        this.startTime = j;
        this.endTime = j2;
        this.ratio = d;
        this.count = i;
    }
}
