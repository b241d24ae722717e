/*
 * Part of the stand-in for the host platform: how the in-memory records, filters and data sets
 * read and compare values. A referenced record counts as its id, numbers compare by value, dates by
 * time, and a boolean as "1" or "0".
 */
package kd.bos.dataentity.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {

    private Values() {
    }

    public static Long toLong(Object value) {
        value = key(value);
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    /** The value as it is matched and grouped: equal keys are equal values. */
    public static Object key(Object value) {
        if (value instanceof DynamicObject) {
            return key(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return toBigDecimal(value).stripTrailingZeros();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    /** Orders two values, null first; a number and a numeric text compare as numbers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        Object a = key(left), b = key(right);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof BigDecimal && b instanceof String) {
            b = parseNumber((String) b);
        } else if (a instanceof String && b instanceof BigDecimal) {
            a = parseNumber((String) a);
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Compares with = != < <= > >=; a null on either side matches nothing. */
    public static boolean test(Object left, String op, Object right) {
        if (left == null || right == null) {
            return false;
        }
        int compared = compare(left, right);
        switch (op) {
            case "=":
                return compared == 0;
            case "!=":
                return compared != 0;
            case "<":
                return compared < 0;
            case "<=":
                return compared <= 0;
            case ">":
                return compared > 0;
            case ">=":
                return compared >= 0;
            default:
                throw new IllegalArgumentException("unknown operator: " + op);
        }
    }

    private static Object parseNumber(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
