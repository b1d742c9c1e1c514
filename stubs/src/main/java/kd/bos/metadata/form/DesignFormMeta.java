/*
 * Stand-in for the Kingdee Cosmic platform: the design metadata of a form; only its store is used
 * (OrmUtils.getDataEntityType).
 */
package kd.bos.metadata.form;

public class DesignFormMeta {
}
