/*
 * Names the slots of a bill balance table mapping. Each constant carries the value a mapping row
 * stores in be_balprop and the default balance-table field for that slot, which BalanceMapConfig
 * starts from. getEnum turns a stored value back into its constant, giving null for any other
 * value, so such rows can be kept as extra dimensions.
 */
package kd.tmc.fcs.common.enums;

/**
 * 单据余额映射字段
 */
public enum BillBalanceMapEnum {

    /** 单据id */
    ID("id", "billid"),
    /** 组织 */
    ORG("org", "org"),
    /** 币种 */
    CURRENCY("currency", "currency"),
    /** 交易日期 */
    BIZDATE("bizdate", "bizdate"),
    /** 结束日期 */
    ENDDATE("enddate", "enddate"),
    /** 交易金额 */
    AMOUNT("amount", "amount"),
    /** 借方金额 */
    DEBITAMOUNT("debitamount", "debitamount"),
    /** 贷方金额 */
    CREDITAMOUNT("creditamount", "creditamount"),
    /** 有效余额 */
    VALIBALANCE("valibalance", "valibalance"),
    /** 最新余额 */
    LSTBALANCE("lstbalance", "lstbalance"),
    /** 冻结余额 */
    FREEZEBALANCE("freezebalance", "freezebalance");

    private final String value;
    /** 余额表默认字段 */
    private final String defValue;

    BillBalanceMapEnum(String value, String defValue) {
        this.value = value;
        this.defValue = defValue;
    }

    public String getValue() {
        return value;
    }

    public String getDefValue() {
        return defValue;
    }

    /**
     * A null or unmatched value gives null.
     */
    public static BillBalanceMapEnum getEnum(String value) {
        for (BillBalanceMapEnum item : values()) {
            if (item.getValue().equals(value)) {
                return item;
            }
        }
        return null;
    }
}
