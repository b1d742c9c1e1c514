/*
 * Stand-in for the Kingdee Cosmic platform: the base of data rows; gives their primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
