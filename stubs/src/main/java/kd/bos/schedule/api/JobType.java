/*
 * Stand-in for the Kingdee Cosmic platform: kinds of background jobs.
 */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
