/*
 * Stand-in for the host platform's save service, writing to the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;

public class SaveServiceHelper {

    /** Saves each record; a new one is given an id, set on the record handed in. */
    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            InMemoryStore.save(record);
        }
        return records;
    }

    public static void update(DynamicObject[] records) {
        save(records);
    }
}
