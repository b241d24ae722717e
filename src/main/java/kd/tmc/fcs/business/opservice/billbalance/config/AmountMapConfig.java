/*
 * Describes one amount entry of a bill balance setting: the bill entity the amounts are read
 * from, the fields holding the bill id, business date and amount, the loan sign that decides
 * whether the amount counts as debit or credit, and an optional filter. destBillProp, when set,
 * names the bill field the source id is matched against, so the amounts belong to the bill that
 * field points to.
 */
package kd.tmc.fcs.business.opservice.billbalance.config;

import kd.bos.orm.query.QFilter;

/**
 * 单据金额配置
 */
public class AmountMapConfig {

    /** 金额单据实体 */
    private final String billEntity;
    /** 来源单据id字段 */
    private final String srcBillProp;
    /** 交易日期字段 */
    private final String bizDateProp;
    /** 金额字段 */
    private final String amountProp;
    /** 借贷方向 */
    private final String loanSign;
    /** 过滤条件（可为空） */
    private final QFilter condition;
    /** 关联单据字段（可选） */
    private String destBillProp;

    private AmountMapConfig(String billEntity, String srcBillProp, String bizDateProp, String amountProp,
                            String loanSign, QFilter condition) {
        this.billEntity = billEntity;
        this.srcBillProp = srcBillProp;
        this.bizDateProp = bizDateProp;
        this.amountProp = amountProp;
        this.loanSign = loanSign;
        this.condition = condition;
    }

    public static AmountMapConfig build(String billEntity, String srcBillProp, String bizDateProp,
                                        String amountProp, String loanSign, QFilter condition) {
        return new AmountMapConfig(billEntity, srcBillProp, bizDateProp, amountProp, loanSign, condition);
    }

    public String getBillEntity() {
        return billEntity;
    }

    public String getSrcBillProp() {
        return srcBillProp;
    }

    public String getBizDateProp() {
        return bizDateProp;
    }

    public String getAmountProp() {
        return amountProp;
    }

    public String getLoanSign() {
        return loanSign;
    }

    /**
     * Returns the filter itself, not a copy.
     */
    public QFilter getCondition() {
        return condition;
    }

    public String getDestBillProp() {
        return destBillProp;
    }

    public AmountMapConfig setDestBillProp(String destBillProp) {
        this.destBillProp = destBillProp;
        return this;
    }
}
