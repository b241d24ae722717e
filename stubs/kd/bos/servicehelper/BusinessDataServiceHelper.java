/*
 * Stand-in for the host platform's record loading service, reading the in-memory store. Loaded
 * records are whole copies, whatever the select list names.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return InMemoryStore.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The matching records by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        InMemoryStore.select(entityName, filters).forEach(record -> records.put(record.getPkValue(), record));
        return records;
    }
}
