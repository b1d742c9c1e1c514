/*
 * Stand-in for the Kingdee Cosmic platform: one property of a DynamicObjectType; its kind says how a
 * DynamicObject converts and stores its value (column "f" + name, the pk column "fid").
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    public enum Kind { PK, TEXT, INT, LONG, DATE, BOOL, MULTILANG, REF, MULTIREF, ENTRY }

    private final String name;
    private final Kind kind;
    private final String refEntity;
    private final Object defaultValue;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, Kind kind, String refEntity, Object defaultValue) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * The entity a REF or MULTIREF property points at.
     */
    public String getRefEntity() {
        return refEntity;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * The row type of an ENTRY or MULTIREF property.
     */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public String getColumnName() {
        return kind == Kind.PK ? "fid" : "f" + name;
    }
}
