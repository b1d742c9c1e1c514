/*
 * Stand-in for the Kingdee Cosmic platform: loads whole rows of an entity (every field, whatever the select
 * list; "FromCache" is the same as a plain load) and makes new rows.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.load(EntityMetadataCache.getDataEntityType(entityName), filters, null, -1).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return byPks(pkArray, (MainEntityType) type).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(byPks(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = ORM.load(EntityMetadataCache.getDataEntityType(entityName), filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        return byPks(pkArray, EntityMetadataCache.getDataEntityType(entityName));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(ORM.load(EntityMetadataCache.getDataEntityType(entityName), filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    private static Map<Object, DynamicObject> byPks(Object[] pkArray, MainEntityType type) {
        return byPk(ORM.load(type, new QFilter[]{new QFilter("id", "in", pkArray)}, null, -1));
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> rows) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        rows.forEach(row -> map.put(row.getPkValue(), row));
        return map;
    }

    private static DynamicObject first(Map<Object, DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.values().iterator().next();
    }
}
