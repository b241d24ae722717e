/*
 * The cycles a bill balance table can be built on: one balance per day, per week or per month,
 * or one per amount row without filling the dates between. getEnum turns a stored value back into
 * its constant, giving null for any other value; isDay and isAmount test a stored value directly.
 */
package kd.tmc.fcs.common.enums;

/**
 * 余额生成周期
 */
public enum CreateBalCycleEnum {

    /** 按天 */
    DAY("day"),
    /** 按周 */
    WEEK("week"),
    /** 按月 */
    MONTH("month"),
    /** 按金额 */
    AMOUNT("amount");

    private final String value;

    CreateBalCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * A null or unmatched value gives null.
     */
    public static CreateBalCycleEnum getEnum(String value) {
        for (CreateBalCycleEnum item : values()) {
            if (item.getValue().equals(value)) {
                return item;
            }
        }
        return null;
    }

    public static boolean isDay(String value) {
        return DAY.getValue().equals(value);
    }

    public static boolean isAmount(String value) {
        return AMOUNT.getValue().equals(value);
    }
}
