/*
 * Stand-in for the host platform's data set, held in memory: field names and rows of values.
 * As the host's, a data set is read once: iterating it, or any operation on it but copy(),
 * isEmpty() and getRowMeta(), uses up its rows, and a used-up data set reads as empty; copy() gives
 * a second data set over the rows not yet read. Expressions (filter, addField) are those the
 * product writes: literals, field names, = != < <= > >=, and, or,
 * case ... when ... then ... else ... end, to_date('text', 'pattern').
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.Values;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private boolean read;

    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.meta = new RowMeta(fieldNames);
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean isEmpty() {
        return read || rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(meta.getFieldNames(), read ? new ArrayList<>() : new ArrayList<>(rows));
    }

    @Override
    public Iterator<Row> iterator() {
        List<Object[]> unread = read ? new ArrayList<>() : rows;
        read = true;
        return unread.stream().map(values -> new Row(meta, values)).iterator();
    }

    /** Rows of both, the other's matched to this one's fields by name. */
    public DataSet union(DataSet other) {
        String[] fields = meta.getFieldNames();
        List<Object[]> all = new ArrayList<>();
        forEach(row -> all.add(row.values()));
        for (Row row : other) {
            all.add(Arrays.stream(fields).map(row::get).toArray());
        }
        return new DataSet(fields, all);
    }

    public DataSet select(String fields) {
        String[] names = Arrays.stream(fields.split(",")).map(String::trim).toArray(String[]::new);
        return map(names, row -> Arrays.stream(names).map(row::get).toArray());
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> distinct = new LinkedHashMap<>();
        forEach(row -> distinct.putIfAbsent(key(row.values()), row.values()));
        return new DataSet(meta.getFieldNames(), new ArrayList<>(distinct.values()));
    }

    public DataSet orderBy(String[] fields) {
        Comparator<Row> order = (a, b) -> 0;
        for (String field : fields) {
            order = order.thenComparing((a, b) -> Values.compare(a.get(field), b.get(field)));
        }
        List<Row> sorted = new ArrayList<>();
        forEach(sorted::add);
        sorted.sort(order);
        return new DataSet(meta.getFieldNames(), sorted.stream().map(r -> r.values()).collect(Collectors.toList()));
    }

    public DataSet filter(String expression) {
        Expression condition = Expression.parse(expression);
        List<Object[]> kept = new ArrayList<>();
        for (Row row : this) {
            if (Boolean.TRUE.equals(condition.evaluate(row))) {
                kept.add(row.values());
            }
        }
        return new DataSet(meta.getFieldNames(), kept);
    }

    public DataSet addField(String expression, String name) {
        Expression value = Expression.parse(expression);
        String[] fields = Arrays.copyOf(meta.getFieldNames(), meta.getFieldNames().length + 1);
        fields[fields.length - 1] = name;
        return map(fields, row -> {
            Object[] values = Arrays.copyOf(row.values(), fields.length);
            values[fields.length - 1] = value.evaluate(row);
            return values;
        });
    }

    public DataSet removeFields(String[] fields) {
        List<String> removed = Arrays.asList(fields);
        return select(Arrays.stream(meta.getFieldNames()).filter(f -> !removed.contains(f)).collect(Collectors.joining(",")));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    @Override
    public void close() {
        // nothing held open
    }

    private DataSet map(String[] fields, java.util.function.Function<Row, Object[]> mapper) {
        List<Object[]> mapped = new ArrayList<>();
        forEach(row -> mapped.add(mapper.apply(row)));
        return new DataSet(fields, mapped);
    }

    static List<Object> key(Object[] values) {
        return Arrays.stream(values).map(Values::key).collect(Collectors.toList());
    }
}
