/*
 * Stand-in for the Kingdee Cosmic platform: deletes rows by pks or by filters.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Deletes through ORM; the pk overload reports pks.length, the filter overload always 0.
 */
public class DeleteServiceHelper {

    public static int delete(IDataEntityType entityType, Object[] pks) {
        ORM.delete((MainEntityType) entityType, new QFilter[]{new QFilter("id", "in", pks)});
        return pks.length;
    }

    public static int delete(String entityName, QFilter[] filters) {
        ORM.delete(EntityMetadataCache.getDataEntityType(entityName), filters);
        return 0;
    }
}
