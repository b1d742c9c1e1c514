/*
 * Stand-in for the Kingdee Cosmic platform: the high-availability settings of a distributed cache (kept only).
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean highAvailability;
    private final boolean fallback;

    public DistributeCacheHAPolicy(boolean highAvailability, boolean fallback) {
        this.highAvailability = highAvailability;
        this.fallback = fallback;
    }

    public boolean isHighAvailability() {
        return highAvailability;
    }

    public boolean isFallback() {
        return fallback;
    }
}
