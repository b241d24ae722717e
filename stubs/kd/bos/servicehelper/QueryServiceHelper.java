/*
 * Stand-in for the host platform's query service, reading the in-memory store. A select list is
 * "path [alias],...": a path reads through referenced records, a reference gives its id, and a
 * number stands for itself.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        String[][] items = parseSelect(selectFields);
        String[] fields = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            fields[i] = items[i][1];
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : InMemoryStore.select(entityName, filters)) {
            Object[] values = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                values[i] = read(record, items[i][0]);
            }
            rows.add(values);
        }
        return new DataSet(fields, rows);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entityName, null);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        String[][] items = parseSelect(selectFields);
        for (DynamicObject record : InMemoryStore.select(entityName, filters)) {
            DynamicObject row = rows.addNew();
            for (String[] item : items) {
                row.set(item[1], read(record, item[0]));
            }
        }
        return rows;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !InMemoryStore.select(entityName, filters).isEmpty();
    }

    /** The ids of the matching records, at most limit of them (a negative limit: all). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
        return InMemoryStore.select(entityName, filters).stream().map(DynamicObject::getPkValue)
                .limit(limit < 0 ? Long.MAX_VALUE : limit).collect(Collectors.toList());
    }

    /** Each item as {path, alias}; an item with no alias is named by its path. */
    private static String[][] parseSelect(String selectFields) {
        String[] items = selectFields.split(",");
        String[][] parsed = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("\\s+");
            parsed[i] = new String[]{parts[0], parts[parts.length - 1]};
        }
        return parsed;
    }

    private static Object read(DynamicObject record, String path) {
        if (path.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(path);
        }
        Object value = record.get(path);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
