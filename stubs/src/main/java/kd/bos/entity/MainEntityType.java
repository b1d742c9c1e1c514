/*
 * Stand-in for the Kingdee Cosmic platform: an entity or form read from metadata/<number>.json: its table, pk
 * kind and fields, and for a form the rest of the file (plugins, controls, entity, ...).
 */
package kd.bos.entity;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String table;
    private final boolean stringPk;
    private final Map<String, Object> meta;

    public MainEntityType(String number, String table, boolean stringPk, Map<String, Object> meta) {
        super(number);
        this.table = table;
        this.stringPk = stringPk;
        this.meta = meta == null ? Collections.emptyMap() : meta;
    }

    @Override
    public String getAlias() {
        return table;
    }

    public boolean isStringPk() {
        return stringPk;
    }

    /**
     * The whole metadata file, for the form runtime (plugins, listPlugins, controls, entity, importPlugin, ...).
     */
    public Map<String, Object> getMeta() {
        return meta;
    }
}
