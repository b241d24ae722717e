/*
 * Stand-in for the host platform's grouping step: finish() gives one row per group, the group
 * fields first, then each aggregate in the order asked (under its alias when one is given).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.Values;

/**
 * finish reads the source once, grouping rows by the Values.key of their group fields in
 * first-seen order; sum gives BigDecimal, min and max keep the first of equal values, nulls are
 * skipped and an all-null group gives null. A second finish gives no rows.
 */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        return aggregate("sum", field, field);
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return aggregate("max", field, alias);
    }

    public GroupbyDataSet min(String field, String alias) {
        return aggregate("min", field, alias);
    }

    private GroupbyDataSet aggregate(String function, String field, String alias) {
        aggregates.add(new String[]{function, field, alias});
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Row row : source) {
            Object[] keyValues = Arrays.stream(groupFields).map(row::get).toArray();
            groups.computeIfAbsent(DataSet.key(keyValues), k -> new ArrayList<>()).add(row);
        }
        String[] fields = Arrays.copyOf(groupFields, groupFields.length + aggregates.size());
        for (int i = 0; i < aggregates.size(); i++) {
            fields[groupFields.length + i] = aggregates.get(i)[2];
        }
        List<Object[]> result = new ArrayList<>();
        for (List<Row> group : groups.values()) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < groupFields.length; i++) {
                values[i] = group.get(0).get(groupFields[i]);
            }
            for (int i = 0; i < aggregates.size(); i++) {
                values[groupFields.length + i] = aggregate(aggregates.get(i), group);
            }
            result.add(values);
        }
        return new DataSet(fields, result);
    }

    /** Nulls are passed over; a group of nulls gives null. */
    private static Object aggregate(String[] aggregate, List<Row> group) {
        Object result = null;
        for (Row row : group) {
            Object value = row.get(aggregate[1]);
            if (value == null) {
                continue;
            }
            if ("sum".equals(aggregate[0])) {
                result = result == null ? Values.toBigDecimal(value) : ((BigDecimal) result).add(Values.toBigDecimal(value));
            } else if (result == null || Values.compare(value, result) * ("max".equals(aggregate[0]) ? 1 : -1) > 0) {
                result = value;
            }
        }
        return result;
    }
}
