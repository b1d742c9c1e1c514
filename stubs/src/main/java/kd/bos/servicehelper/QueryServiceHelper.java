/*
 * Stand-in for the Kingdee Cosmic platform: queries flat rows (the selected names only, a reference as its pk,
 * dotted names read through references) and checks existence.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return ORM.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return ORM.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return ORM.exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return ORM.exists(entityName, filters);
    }
}
