/*
 * Stand-in for the Kingdee Cosmic platform: the object-relational core behind the ORM service helpers. Loads,
 * queries, saves and deletes rows of metadata-described entities in the stand-in's H2 database, turning QFilters
 * into SQL (a dotted property on a reference becomes a sub-select; "x.id" is the column of x).
 */
package kd.bos.orm;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class ORM {

    private ORM() {
    }

    public static DynamicObject loadReference(String entity, Object pk, Map<String, DynamicObject> loaded) {
        List<DynamicObject> rows = load(EntityMetadataCache.getDataEntityType(entity),
                new QFilter[]{new QFilter("id", "=", pk)}, null, -1, loaded);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<DynamicObject> load(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        return load(type, filters, orderBy, top, new HashMap<>());
    }

    /**
     * Whole rows of the entity matching the filters; references resolve through the shared map of loaded rows.
     */
    public static List<DynamicObject> load(MainEntityType type, QFilter[] filters, String orderBy, int top,
                                           Map<String, DynamicObject> loaded) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table(type)).append(" WHERE ")
                .append(where(type, filters, params)).append(orderBy(type, orderBy));
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        return DB.query(DBRoute.basedata, sql.toString(), params.toArray(), rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(read(type, rs, loaded));
            }
            return rows;
        });
    }

    /**
     * Flat rows holding the selected names (all fields when none): a reference as its pk, a dotted name read
     * through its references.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> names = new ArrayList<>();
        if (selectFields != null) {
            Arrays.stream(selectFields.split(",")).map(String::trim).filter(s -> !s.isEmpty() && !"*".equals(s)).forEach(names::add);
        }
        if (names.isEmpty()) {
            type.getProperties().stream().filter(p -> p.getKind() != Kind.ENTRY).forEach(p -> names.add(p.getName()));
        }
        DynamicObjectType flat = new DynamicObjectType(entity);
        for (String name : names) {
            flat.addProperty(new DynamicProperty(name, flatKind(type, name), null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(flat, null);
        for (DynamicObject row : load(type, filters, orderBy, top)) {
            DynamicObject flatRow = new DynamicObject(flat);
            for (String name : names) {
                DynamicProperty p = type.getProperty(name);
                flatRow.set(name, p != null && p.getKind() == Kind.REF ? row.get(name + ".id") : row.get(name));
            }
            result.add(flatRow);
        }
        return result;
    }

    private static Kind flatKind(MainEntityType type, String name) {
        DynamicObjectType owner = type;
        String[] path = name.split("\\.");
        for (int i = 0; i < path.length; i++) {
            DynamicProperty p = owner.getProperty(path[i]);
            if (p == null) {
                throw new IllegalArgumentException("No property " + name + " in " + type.getName());
            }
            boolean last = i == path.length - 1;
            boolean idOfRef = i == path.length - 2 && "id".equals(path[i + 1]) && p.getKind() == Kind.REF;
            if (p.getKind() == Kind.PK || (p.getKind() == Kind.REF && (last || idOfRef))) {
                MainEntityType pkOwner = p.getKind() == Kind.PK ? (MainEntityType) owner
                        : EntityMetadataCache.getDataEntityType(p.getRefEntity());
                return pkOwner.isStringPk() ? Kind.TEXT : Kind.LONG;
            }
            if (last) {
                return p.getKind();
            }
            owner = EntityMetadataCache.getDataEntityType(p.getRefEntity());
        }
        return Kind.TEXT;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> params = new ArrayList<>();
        String sql = "SELECT 1 FROM " + table(type) + " WHERE " + where(type, filters, params) + " LIMIT 1";
        return DB.query(DBRoute.basedata, sql, params.toArray(), ResultSet::next);
    }

    /**
     * Inserts new rows (a missing pk is generated) and updates existing ones.
     */
    public static void save(DynamicObject[] rows, boolean insertMissing) {
        for (DynamicObject row : rows) {
            MainEntityType type = (MainEntityType) row.getDynamicObjectType();
            Object pk = row.getPkValue();
            boolean exists = pk != null && exists(type.getName(), new QFilter[]{new QFilter("id", "=", pk)});
            if (!exists && !insertMissing) {
                continue;
            }
            if (pk == null) {
                row.set("id", type.isStringPk() ? String.valueOf(ID.genLongId()) : ID.genLongId());
                pk = row.getPkValue();
            }
            List<String> columns = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            for (DynamicProperty p : type.getProperties()) {
                if (p.getKind() != Kind.PK && p.getKind() != Kind.ENTRY) {
                    columns.add(p.getColumnName());
                    params.add(column(row, p));
                }
            }
            String sql;
            if (exists) {
                StringJoiner set = new StringJoiner(", ");
                columns.forEach(c -> set.add(c + " = ?"));
                sql = "UPDATE " + table(type) + " SET " + set + " WHERE fid = ?";
                params.add(pk);
            } else {
                columns.add(0, "fid");
                params.add(0, pk);
                sql = "INSERT INTO " + table(type) + " (" + String.join(", ", columns) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
            }
            DB.update(DBRoute.basedata, sql, params.toArray());
        }
    }

    public static void delete(MainEntityType type, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        DB.update(DBRoute.basedata, "DELETE FROM " + table(type) + " WHERE " + where(type, filters, params), params.toArray());
    }

    private static Object column(DynamicObject row, DynamicProperty p) {
        switch (p.getKind()) {
            case REF:
                return row.get(p.getName() + ".id");
            case MULTIREF:
                StringJoiner pks = new StringJoiner(",");
                row.getMultiRefPks(p.getName()).forEach(pk -> pks.add(String.valueOf(pk)));
                return pks.toString();
            case MULTILANG:
                return SerializationUtils.toJsonString(row.get(p.getName()));
            case DATE:
                Object date = row.get(p.getName());
                return date == null ? null : new Timestamp(((java.util.Date) date).getTime());
            default:
                return row.get(p.getName());
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject read(MainEntityType type, ResultSet rs, Map<String, DynamicObject> loaded) throws Exception {
        DynamicObject row = new DynamicObject(type, loaded);
        for (DynamicProperty p : type.getProperties()) {
            if (p.getKind() == Kind.ENTRY) {
                continue;
            }
            Object value = rs.getObject(p.getColumnName());
            if (p.getKind() == Kind.MULTILANG) {
                value = value == null ? null : LocaleString.fromMap(SerializationUtils.fromJsonString(value.toString(), LinkedHashMap.class));
            } else if (p.getKind() == Kind.MULTIREF) {
                value = value == null || value.toString().isEmpty() ? new ArrayList<>() : Arrays.asList(value.toString().split(","));
            }
            row.set(p.getName(), value);
        }
        return row;
    }

    private static String table(MainEntityType type) {
        if (type.getAlias() == null) {
            throw new IllegalArgumentException(type.getName() + " has no table");
        }
        return type.getAlias();
    }

    public static String where(MainEntityType type, QFilter[] filters, List<Object> params) {
        StringJoiner where = new StringJoiner(" AND ");
        where.add("1 = 1");
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    where.add(condition(type, filter, params));
                }
            }
        }
        return where.toString();
    }

    private static String condition(MainEntityType type, QFilter filter, List<Object> params) {
        StringBuilder sql = new StringBuilder("(").append(condition(type, filter.getProperty(), filter.getCP(), filter.getValue(), params));
        for (QFilter and : filter.getAnds()) {
            sql.append(" AND ").append(condition(type, and, params));
        }
        return sql.append(')').toString();
    }

    private static String condition(MainEntityType type, String property, String cp, Object value, List<Object> params) {
        DynamicProperty p = type.getProperty(property);
        if (p != null) {
            return compare(type, p, cp, value, params);
        }
        int dot = property.indexOf('.');
        DynamicProperty head = dot < 0 ? null : type.getProperty(property.substring(0, dot));
        if (head == null || head.getKind() != Kind.REF) {
            throw new IllegalArgumentException("No property " + property + " in " + type.getName());
        }
        String rest = property.substring(dot + 1);
        if ("id".equals(rest)) {
            return compare(type, head, cp, value, params);
        }
        MainEntityType ref = EntityMetadataCache.getDataEntityType(head.getRefEntity());
        return head.getColumnName() + " IN (SELECT fid FROM " + table(ref) + " WHERE " + condition(ref, rest, cp, value, params) + ")";
    }

    private static String compare(MainEntityType type, DynamicProperty p, String cp, Object value, List<Object> params) {
        String column = p.getColumnName();
        boolean text = p.getKind() == Kind.TEXT;
        switch (cp) {
            case "in":
            case "not in":
                List<Object> values = QFilter.values(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                values.forEach(v -> params.add(param(type, p, v)));
                return column + ("in".equals(cp) ? " IN (" : " NOT IN (") + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
            case "is null":
                return text ? "(" + column + " IS NULL OR " + column + " = '')" : column + " IS NULL";
            case "is not null":
                return text ? "(" + column + " IS NOT NULL AND " + column + " <> '')" : column + " IS NOT NULL";
            case "like":
            case "ftlike":
            case "not like":
                params.add(String.valueOf(QFilter.plain(value)));
                return column + ("not like".equals(cp) ? " NOT LIKE ?" : " LIKE ?");
            case "=":
            case "!=":
            case "<>":
            case ">":
            case "<":
            case ">=":
            case "<=":
                Object plain = param(type, p, value);
                if (plain == null) {
                    return column + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(plain);
                return column + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            default:
                throw new IllegalArgumentException("Unknown compare " + cp);
        }
    }

    private static Object param(MainEntityType type, DynamicProperty p, Object value) {
        value = QFilter.plain(value);
        if (value == null) {
            return null;
        }
        switch (p.getKind()) {
            case TEXT:
            case MULTILANG:
                return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
            case PK:
                return pk(type.isStringPk(), value);
            case REF:
                return pk(EntityMetadataCache.getDataEntityType(p.getRefEntity()).isStringPk(), value);
            default:
                return value;
        }
    }

    /**
     * A pk value as its entity keeps it (a string, else a long); blank is no pk.
     */
    public static Object pk(boolean stringPk, Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        if (stringPk) {
            return value.toString();
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    private static String orderBy(MainEntityType type, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringJoiner order = new StringJoiner(", ", " ORDER BY ", "");
        order.setEmptyValue("");
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            DynamicProperty p = type.getProperty(words[0]);
            if (p != null && p.getKind() != Kind.ENTRY) {
                order.add(p.getColumnName() + (words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? " DESC" : " ASC"));
            }
        }
        return order.toString();
    }
}
