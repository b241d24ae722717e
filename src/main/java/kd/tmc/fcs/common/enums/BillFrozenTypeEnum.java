/*
 * The kinds of freeze record a bill can carry: an amount or the whole account, frozen or thawed.
 * The values are compared with the freeze type column of freeze entries.
 */
package kd.tmc.fcs.common.enums;

/**
 * 单据冻结类型
 */
public enum BillFrozenTypeEnum {

    /** 金额冻结 */
    AMOUNT_FROZEN("amount_frozen"),
    /** 账户冻结 */
    ACCOUNT_FROZEN("account_frozen"),
    /** 金额解冻 */
    AMOUNT_THAW("amount_thaw"),
    /** 账户解冻 */
    ACCOUNT_THAW("account_thaw");

    private final String value;

    BillFrozenTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
