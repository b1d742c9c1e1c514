/*
 * Stand-in for the Kingdee Cosmic platform: the ordered properties of a DynamicObject (index 0 is the pk).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final List<DynamicProperty> properties = new ArrayList<>();
    private final Map<String, DynamicProperty> byName = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return null;
    }

    public void addProperty(DynamicProperty property) {
        if (!byName.containsKey(property.getName().toLowerCase())) {
            properties.add(property);
            byName.put(property.getName().toLowerCase(), property);
        }
    }

    /**
     * The property of that name, whatever its case, as the platform finds it.
     */
    public DynamicProperty getProperty(String propertyName) {
        return byName.get(propertyName.toLowerCase());
    }

    public List<DynamicProperty> getProperties() {
        return Collections.unmodifiableList(properties);
    }

    /**
     * The pk property, or null for a type without one.
     */
    public DynamicProperty getPrimaryKey() {
        return properties.stream().filter(p -> p.getKind() == DynamicProperty.Kind.PK).findFirst().orElse(null);
    }
}
