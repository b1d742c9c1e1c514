/*
 * Stand-in for the Kingdee Cosmic platform: a plain-valued property added to a type at run time.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Date;

public class DynamicSimpleProperty extends DynamicProperty {

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, kindOf(propertyType), null, defaultValue);
    }

    private static Kind kindOf(Class<?> type) {
        if (type == Integer.class || type == int.class) {
            return Kind.INT;
        }
        if (type == Long.class || type == long.class) {
            return Kind.LONG;
        }
        if (type == Boolean.class || type == boolean.class) {
            return Kind.BOOL;
        }
        return Date.class.isAssignableFrom(type) ? Kind.DATE : Kind.TEXT;
    }
}
