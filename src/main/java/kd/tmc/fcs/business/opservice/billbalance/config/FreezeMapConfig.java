/*
 * Describes one freeze entry of a bill balance setting: the bill entity the freeze records are
 * read from, the fields holding the bill id, business date, amount and freeze type, and an
 * optional filter. destBillProp, when set, names the bill field the source id is matched against,
 * so the freezes belong to the bill that field points to.
 */
package kd.tmc.fcs.business.opservice.billbalance.config;

import kd.bos.orm.query.QFilter;

/**
 * 单据冻结配置
 */
public class FreezeMapConfig {

    /** 冻结单据实体 */
    private final String billEntity;
    /** 来源单据id字段 */
    private final String srcBillProp;
    /** 交易日期字段 */
    private final String bizDateProp;
    /** 金额字段 */
    private final String amountProp;
    /** 冻结类型字段 */
    private final String freezeTypeProp;
    /** 过滤条件（可为空） */
    private final QFilter condition;
    /** 关联单据字段（可选） */
    private String destBillProp;

    private FreezeMapConfig(String billEntity, String srcBillProp, String bizDateProp, String amountProp,
                            String freezeTypeProp, QFilter condition) {
        this.billEntity = billEntity;
        this.srcBillProp = srcBillProp;
        this.bizDateProp = bizDateProp;
        this.amountProp = amountProp;
        this.freezeTypeProp = freezeTypeProp;
        this.condition = condition;
    }

    public static FreezeMapConfig build(String billEntity, String srcBillProp, String bizDateProp,
                                        String amountProp, String freezeTypeProp, QFilter condition) {
        return new FreezeMapConfig(billEntity, srcBillProp, bizDateProp, amountProp, freezeTypeProp, condition);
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

    public String getFreezeTypeProp() {
        return freezeTypeProp;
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

    public FreezeMapConfig setDestBillProp(String destBillProp) {
        this.destBillProp = destBillProp;
        return this;
    }
}
