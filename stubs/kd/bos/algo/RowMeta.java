/*
 * Stand-in for the host platform's data set row layout: the field names in order.
 */
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final String[] fieldNames;

    RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    int getFieldIndex(String field) {
        int index = Arrays.asList(fieldNames).indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + field + " in " + Arrays.toString(fieldNames));
        }
        return index;
    }
}
