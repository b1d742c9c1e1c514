/*
 * Stand-in for the Kingdee Cosmic platform: reads metadata/<number>.json from the classpath (Jackson) into a
 * MainEntityType. Field kinds: text, int, long, date, bool, multilang, an entity number (reference),
 * "<entity>[]" (multi-reference), {"entry": {...}} (form entry kept in memory), or {"type": kind, "default": v}.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = CACHE.get(number);
        if (type == null) {
            type = read(number);
            CACHE.put(number, type);
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType read(String number) {
        Map<String, Object> meta;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for " + number);
            }
            meta = new ObjectMapper().readValue(in, LinkedHashMap.class);
        } catch (IOException e) {
            throw new IllegalStateException("Bad metadata for " + number, e);
        }
        boolean stringPk = "string".equals(meta.get("pk"));
        MainEntityType type = new MainEntityType(number, (String) meta.get("table"), stringPk, meta);
        type.addProperty(new DynamicProperty("id", Kind.PK, null, null));
        Map<String, Object> fields = (Map<String, Object>) meta.getOrDefault("fields", new LinkedHashMap<>());
        fields.forEach((name, spec) -> type.addProperty(property(number, name, spec)));
        return type;
    }

    @SuppressWarnings("unchecked")
    private static DynamicProperty property(String owner, String name, Object spec) {
        Object def = null;
        if (spec instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) spec;
            if (map.containsKey("entry")) {
                DynamicObjectType rowType = new DynamicObjectType(owner + "." + name);
                rowType.addProperty(new DynamicProperty("id", Kind.PK, null, null));
                ((Map<String, Object>) map.get("entry")).forEach((field, fieldSpec) -> rowType.addProperty(property(owner, field, fieldSpec)));
                DynamicProperty entry = new DynamicProperty(name, Kind.ENTRY, null, null);
                entry.setItemType(rowType);
                return entry;
            }
            def = map.get("default");
            spec = map.get("type");
        }
        String kind = (String) spec;
        switch (kind) {
            case "text":
                return new DynamicProperty(name, Kind.TEXT, null, def == null ? "" : def.toString());
            case "int":
                return new DynamicProperty(name, Kind.INT, null, def == null ? 0 : def);
            case "long":
                return new DynamicProperty(name, Kind.LONG, null, def == null ? 0L : def);
            case "date":
                return new DynamicProperty(name, Kind.DATE, null, null);
            case "bool":
                return new DynamicProperty(name, Kind.BOOL, null, def == null ? Boolean.FALSE : def);
            case "multilang":
                return new DynamicProperty(name, Kind.MULTILANG, null, null);
            default:
                if (kind.endsWith("[]")) {
                    String ref = kind.substring(0, kind.length() - 2);
                    DynamicObjectType rowType = new DynamicObjectType(owner + "." + name);
                    rowType.addProperty(new DynamicProperty("pkid", Kind.PK, null, null));
                    rowType.addProperty(new DynamicProperty("fbasedataid", Kind.REF, ref, null));
                    rowType.addProperty(new DynamicProperty("fbasedataid_id", Kind.TEXT, null, ""));
                    DynamicProperty multi = new DynamicProperty(name, Kind.MULTIREF, ref, null);
                    multi.setItemType(rowType);
                    return multi;
                }
                return new DynamicProperty(name, Kind.REF, kind, null);
        }
    }
}
