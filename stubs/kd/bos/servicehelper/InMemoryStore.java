/*
 * Part of the stand-in for the host platform: its database, held in memory. Records are kept by
 * entity name, as copies: what is saved is copied in and what is read is copied out, so callers
 * never share a record with the store.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class InMemoryStore {

    private static Map<String, List<DynamicObject>> tables = new HashMap<>();
    private static long nextId = 100000L;

    private InMemoryStore() {
    }

    /** Copies of the records of that entity that pass the filters. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        return tables.getOrDefault(entity, new ArrayList<>()).stream()
                .filter(record -> QFilter.testAll(filters, record))
                .map(DynamicObject::copy)
                .collect(Collectors.toList());
    }

    /** Stores a copy of the record in the place of the one with its id, else at the end; a record with no id gets one. */
    public static synchronized void save(DynamicObject record) {
        long id = record.getLong("id");
        if (id == 0L) {
            id = nextId++;
            record.set("id", id);
        }
        nextId = Math.max(nextId, id + 1);
        List<DynamicObject> table = tables.computeIfAbsent(record.getDataEntityType().getName(), n -> new ArrayList<>());
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i).getLong("id") == id) {
                table.set(i, record.copy());
                return;
            }
        }
        table.add(record.copy());
    }

    /** Removes the records of that entity that pass the filters and gives their count. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> table = tables.getOrDefault(entity, new ArrayList<>());
        int size = table.size();
        table.removeIf(record -> QFilter.testAll(filters, record));
        return size - table.size();
    }

    /** Empties the store. */
    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    /** The tables as they are now; stored records are never changed in place, so lists suffice. */
    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> snapshot = new HashMap<>();
        tables.forEach((entity, table) -> snapshot.put(entity, new ArrayList<>(table)));
        return snapshot;
    }

    public static synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        tables = snapshot;
    }
}
