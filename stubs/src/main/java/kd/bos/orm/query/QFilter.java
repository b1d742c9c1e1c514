/*
 * Stand-in for the Kingdee Cosmic platform: a query condition (property, compare, value) with ANDed
 * conditions; kd.bos.orm.ORM turns it into SQL on an entity, toString() gives it as SQL-like text.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The conditions ANDed to this one.
     */
    public List<QFilter> getAnds() {
        return Collections.unmodifiableList(ands);
    }

    /**
     * The value as a list of plain values (enums by name, chars as strings) when it is a collection or array.
     */
    public static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(v -> list.add(plain(v)));
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(plain(Array.get(value, i)));
            }
        } else {
            list.add(plain(value));
        }
        return list;
    }

    public static Object plain(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value instanceof Character ? value.toString() : value;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp);
        if (cp.endsWith("in")) {
            StringJoiner joiner = new StringJoiner(",", " (", ")");
            values(value).forEach(v -> joiner.add(literal(v)));
            text.append(joiner);
        } else if (!cp.startsWith("is")) {
            text.append(' ').append(literal(plain(value)));
        }
        for (QFilter and : ands) {
            text.append(" AND ").append(and);
        }
        return text.toString();
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        return value instanceof Number || value instanceof Boolean ? value.toString() : "'" + value.toString().replace("'", "''") + "'";
    }
}
