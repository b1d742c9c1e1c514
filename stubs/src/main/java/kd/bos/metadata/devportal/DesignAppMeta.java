/*
 * Stand-in for the Kingdee Cosmic platform: the design metadata of a app (menu); only its store is used
 * (OrmUtils.getDataEntityType).
 */
package kd.bos.metadata.devportal;

public class DesignAppMeta {
}
