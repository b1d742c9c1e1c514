/*
 * Stand-in for the Kingdee Cosmic platform: the high-availability settings of a distributed cache (kept only).
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean highAvailability, boolean fallback) {
    }
}
