/*
 * Stand-in for the Kingdee Cosmic platform: an entity type (a row's shape), or a design-metadata store named by
 * OrmUtils.getDataEntityType.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    /**
     * The table behind the type, null for a form model or a flat query row.
     */
    String getAlias();
}
