/*
 * Stand-in for the Kingdee Cosmic platform: a data row of a DynamicObjectType. Values are got and set by name,
 * by index and (get) by dotted path through references; setters convert to the property's kind. A reference is
 * set by pk or row and read back as the referenced row (loaded on first use; rows of one load share one
 * instance per referenced pk); getString/getLong/getInt on a reference give its pk. Text is never null.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, DynamicObject> loaded;

    public DynamicObject(DynamicObjectType type) {
        this(type, new HashMap<>());
    }

    /**
     * A row whose references resolve through the given map of loaded rows (entity + pk -> row).
     */
    public DynamicObject(DynamicObjectType type, Map<String, DynamicObject> loaded) {
        this.type = type;
        this.loaded = loaded;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        DynamicObjectType t = type;
        DynamicProperty pk = t.getPrimaryKey();
        if (pk == null) {
            return t.getProperty("id") == null ? null : values.get("id");
        }
        return values.get(pk.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot < 0) {
                throw new IllegalArgumentException("No property " + name + " in " + type.getName());
            }
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            DynamicProperty headProperty = type.getProperty(head);
            if (headProperty != null && headProperty.getKind() == Kind.REF && "id".equals(rest)) {
                return refPk(headProperty);
            }
            DynamicObject ref = getDynamicObject(head);
            return ref == null ? null : ref.get(rest);
        }
        Object value = values.get(p.getName());
        switch (p.getKind()) {
            case REF:
                return getDynamicObject(p.getName());
            case MULTIREF:
            case ENTRY:
                return getDynamicObjectCollection(p.getName());
            case MULTILANG:
                if (value == null) {
                    value = new LocaleString();
                    values.put(p.getName(), value);
                }
                return value;
            default:
                return value == null && !values.containsKey(p.getName()) ? p.getDefaultValue() : value;
        }
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        values.put(p.getName(), convert(p, value));
    }

    public String getString(int index) {
        return getString(type.getProperties().get(index).getName());
    }

    public String getString(String name) {
        DynamicProperty p = type.getProperty(name);
        Object value = p != null && p.getKind() == Kind.REF ? refPk(p) : get(name);
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    public long getLong(String name) {
        Object value = plain(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(int index) {
        return getInt(type.getProperties().get(index).getName());
    }

    public int getInt(String name) {
        Object value = plain(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = plain(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(type.getProperties().get(index).getName());
    }

    public DynamicObject getDynamicObject(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null || p.getKind() != Kind.REF) {
            Object value = get(name);
            return value instanceof DynamicObject ? (DynamicObject) value : null;
        }
        Object value = values.get(p.getName());
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        String key = p.getRefEntity() + "#" + value;
        DynamicObject ref = loaded.get(key);
        if (ref == null) {
            ref = ORM.loadReference(p.getRefEntity(), value, loaded);
            if (ref != null) {
                loaded.put(key, ref);
            }
        }
        if (ref != null) {
            values.put(p.getName(), ref);
        }
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return getDynamicObjectCollection(type.getProperties().get(index).getName());
    }

    @SuppressWarnings("unchecked")
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            Object value = get(name);
            return (DynamicObjectCollection) value;
        }
        Object value = values.get(p.getName());
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), this);
        if (p.getKind() == Kind.MULTIREF && value instanceof List) {
            long seq = 1;
            for (Object pk : (List<Object>) value) {
                DynamicObject row = new DynamicObject(p.getItemType(), loaded);
                row.set("pkid", seq++);
                row.set("fbasedataid", pk);
                row.set("fbasedataid_id", pk);
                rows.add(row);
            }
        }
        values.put(p.getName(), rows);
        return rows;
    }

    /**
     * The pks of a multi-reference property, for storing it.
     */
    public List<Object> getMultiRefPks(String name) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : getDynamicObjectCollection(name)) {
            pks.add(row.get("fbasedataid_id"));
        }
        return pks;
    }

    private Object plain(String name) {
        DynamicProperty p = type.getProperty(name);
        return p != null && p.getKind() == Kind.REF ? refPk(p) : get(name);
    }

    private Object refPk(DynamicProperty p) {
        Object value = values.get(p.getName());
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private Object convert(DynamicProperty p, Object value) {
        if (value instanceof Enum) {
            value = ((Enum<?>) value).name();
        } else if (value instanceof Character) {
            value = value.toString();
        }
        switch (p.getKind()) {
            case PK:
                return ORM.pk(type instanceof MainEntityType && ((MainEntityType) type).isStringPk(), value);
            case TEXT:
                return value == null ? "" : value instanceof LocaleString ? value.toString() : value.toString();
            case INT:
                if (value == null) {
                    return null;
                }
                return value.toString().trim().isEmpty() ? 0
                        : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
            case LONG:
                if (value == null) {
                    return null;
                }
                return value.toString().trim().isEmpty() ? 0L
                        : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
            case BOOL:
                return value instanceof Boolean ? value
                        : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            case DATE:
                return value instanceof Number ? new Date(((Number) value).longValue()) : value;
            case MULTILANG:
                if (value == null || value instanceof LocaleString) {
                    return value;
                }
                return value instanceof Map ? LocaleString.fromMap(toStringMap((Map<?, ?>) value)) : new LocaleString(value.toString());
            case REF:
                if (value == null || value instanceof DynamicObject) {
                    return value;
                }
                return ORM.pk(EntityMetadataCache.getDataEntityType(p.getRefEntity()).isStringPk(), value);
            case MULTIREF:
                if (value instanceof Collection && !(value instanceof DynamicObjectCollection)) {
                    List<Object> pks = new ArrayList<>();
                    boolean stringPk = EntityMetadataCache.getDataEntityType(p.getRefEntity()).isStringPk();
                    ((Collection<?>) value).forEach(pk -> pks.add(ORM.pk(stringPk, pk)));
                    return pks;
                }
                return value;
            default:
                return value;
        }
    }

    private static Map<String, Object> toStringMap(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((k, v) -> result.put(String.valueOf(k), v));
        return result;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
