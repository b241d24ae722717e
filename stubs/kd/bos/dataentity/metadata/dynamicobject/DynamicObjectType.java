/*
 * Stand-in for the host platform's record type: a name, the properties it was declared with or
 * learned from its records, and entry types (the rows of an entry collection) under it. A head
 * type has no parent; an entry type's parent is the type that holds the entry.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;
    private final DynamicObjectType parent;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    /** Declares a property; a property of the same name declared before is kept. */
    public DynamicObjectType addProperty(DynamicProperty property) {
        if (!properties.containsKey(property.getName())) {
            property.setParent(this);
            properties.put(property.getName(), property);
        }
        return this;
    }

    public DynamicObjectType addProperty(String name) {
        return addProperty(new DynamicProperty(name));
    }

    /** The entry type of that name under this type, declared on first use. */
    public DynamicObjectType addEntry(String name) {
        return entries.computeIfAbsent(name, n -> new DynamicObjectType(n, this));
    }

    public boolean containsProperty(String name) {
        return name != null && (properties.containsKey(name) || entries.containsKey(name));
    }

    /** Searches this type's own properties first, then those of its entry types. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = properties.get(name);
        if (property != null) {
            return property;
        }
        for (DynamicObjectType entry : entries.values()) {
            property = entry.findProperty(name);
            if (property != null) {
                return property;
            }
        }
        return null;
    }
}
