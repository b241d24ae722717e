/*
 * Stand-in for the host platform's query filter, tested against in-memory records. A filter is
 * one condition (property, operator, value) followed by filters joined with and/or, read left to
 * right: q.and(a.or(b)) is q AND (a OR b). A property name that is a number, such as "1", stands
 * for that number.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.Values;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<String> joins = new ArrayList<>();
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** A null filter is passed over. */
    public QFilter and(QFilter filter) {
        return join("and", filter);
    }

    public QFilter or(String property, String cp, Object value) {
        return join("or", new QFilter(property, cp, value));
    }

    private QFilter join(String joiner, QFilter filter) {
        if (filter != null) {
            joins.add(joiner);
            nests.add(filter);
        }
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (int i = 0; i < nests.size(); i++) {
            copy.join(joins.get(i), nests.get(i).copy());
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the record passes this filter. */
    public boolean test(DynamicObject record) {
        boolean result = testSelf(record);
        for (int i = 0; i < nests.size(); i++) {
            result = "and".equals(joins.get(i)) ? result && nests.get(i).test(record) : result || nests.get(i).test(record);
        }
        return result;
    }

    /** Whether the record passes every filter; a null array passes all. */
    public static boolean testAll(QFilter[] filters, DynamicObject record) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(record));
    }

    private boolean testSelf(DynamicObject record) {
        Object left = property.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(property) : record.get(property);
        switch (cp) {
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            case "in":
                return in(left);
            case "not in":
                return !in(left);
            default:
                return Values.test(left, cp, value);
        }
    }

    private boolean in(Object left) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singleton(value);
        return left != null && items.stream().anyMatch(item -> Values.compare(left, item) == 0);
    }
}
