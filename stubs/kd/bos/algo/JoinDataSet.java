/*
 * Stand-in for the host platform's join step: an inner join on the field pairs given with on(),
 * keeping the selected fields of the left side, then those of the right side.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.utils.Values;

/**
 * Pairs each left row with each right row whose keys match by Values.key, a null left key never
 * matching. select must precede finish, which reads both sides, so a second finish gives no rows.
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final List<String[]> pairs = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        pairs.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        String[] fields = new String[leftFields.length + rightFields.length];
        System.arraycopy(leftFields, 0, fields, 0, leftFields.length);
        System.arraycopy(rightFields, 0, fields, leftFields.length, rightFields.length);
        List<Object[]> rows = new ArrayList<>();
        List<Row> rightRows = new ArrayList<>();
        right.forEach(rightRows::add);
        for (Row l : left) {
            for (Row r : rightRows) {
                if (matches(l, r)) {
                    Object[] values = new Object[fields.length];
                    for (int i = 0; i < leftFields.length; i++) {
                        values[i] = l.get(leftFields[i]);
                    }
                    for (int i = 0; i < rightFields.length; i++) {
                        values[leftFields.length + i] = r.get(rightFields[i]);
                    }
                    rows.add(values);
                }
            }
        }
        return new DataSet(fields, rows);
    }

    private boolean matches(Row l, Row r) {
        for (String[] pair : pairs) {
            Object a = l.get(pair[0]);
            if (a == null || !Objects.equals(Values.key(a), Values.key(r.get(pair[1])))) {
                return false;
            }
        }
        return true;
    }
}
