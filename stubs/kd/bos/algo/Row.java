/*
 * Stand-in for the host platform's data set row: values by field name.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.utils.Values;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }
}
