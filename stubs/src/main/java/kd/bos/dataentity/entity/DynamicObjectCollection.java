/*
 * Stand-in for the Kingdee Cosmic platform: a list of DynamicObjects of one type.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private transient DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    /**
     * The parent is ignored in this stub, unlike the platform, which keeps it as the collection's
     * parent.
     */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * Adds and returns a new row of the collection's type.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
