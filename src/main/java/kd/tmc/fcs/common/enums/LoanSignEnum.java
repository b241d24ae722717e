/*
 * The direction of an amount entry: debit or credit. isCredit tests a stored value, so any value
 * other than credit, null included, counts as debit for its callers.
 */
package kd.tmc.fcs.common.enums;

/**
 * 借贷方向
 */
public enum LoanSignEnum {

    /** 借方 */
    DEBIT("debit"),
    /** 贷方 */
    CREDIT("credit");

    private final String value;

    LoanSignEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCredit(String value) {
        return CREDIT.getValue().equals(value);
    }
}
