/*
 * Stand-in for the host platform's record: property values by name, over a type. Setting a value
 * under a name the type does not know teaches the type that property. A dotted name reads through
 * referenced records ("billentity.number"); "x.id" where x holds a plain id reads that id.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.Values;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name)) {
            return values.get(name);
        }
        Object head = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        return "id".equals(rest) ? head : null;
    }

    public void set(String name, Object value) {
        if (!type.containsProperty(name)) {
            if (value instanceof DynamicObjectCollection) {
                type.addEntry(name);
            } else {
                type.addProperty(name);
            }
        }
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return type.containsProperty(name);
    }

    /** The id; a record not yet given one reads 0, as in the host. */
    public Object getPkValue() {
        Object id = get("id");
        return id == null ? 0L : id;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Long value = Values.toLong(get(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = Values.key(get(name));
        return "1".equals(value) || "true".equals(value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = Values.toBigDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** An entry never set reads as a new empty collection, kept on this record. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            value = new DynamicObjectCollection(type.addEntry(name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** A deep copy: referenced records and entry rows are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> copy.values.put(name, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            rows.forEach(row -> copy.add(row.copy()));
            return copy;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }
}
