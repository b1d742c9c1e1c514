/*
 * Stand-in for the Kingdee Cosmic platform: the design metadata of a entity; only its store is used
 * (OrmUtils.getDataEntityType).
 */
package kd.bos.metadata.entity;

public class DesignEntityMeta {
}
