/*
 * Holds the names of the fields a bill balance calculation reads and writes. Each name starts at
 * its default from BillBalanceMapEnum, except the optional end date and freeze balance fields,
 * which start unset. Setters return this, so a configuration can be built in one chained
 * expression. getQueryProps and getAllQueryProps turn the current names into fresh field lists for
 * queries, adding an optional field only when its name is non-empty. dimenProps maps form
 * dimension fields to balance dimension fields.
 */
package kd.tmc.fcs.business.opservice.billbalance.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.BillBalanceMapEnum;

/**
 * 单据余额配置<br />
 *
 */
public class BalanceMapConfig {

    /** 单据id字段 */
    private String billIdProp = BillBalanceMapEnum.ID.getDefValue();
    /** 组织字段 */
    private String orgProp = BillBalanceMapEnum.ORG.getDefValue();
    /** 币种字段 */
    private String currencyProp = BillBalanceMapEnum.CURRENCY.getDefValue();
    /** 交易日期字段 */
    private String bizDateProp = BillBalanceMapEnum.BIZDATE.getDefValue();
    /** 结束日期字段（可选） */
    private String endDateProp;
    /** 交易金额字段 */
    private String amountProp = BillBalanceMapEnum.AMOUNT.getDefValue();
    /** 借方金额字段 */
    private String debitAmountProp = BillBalanceMapEnum.DEBITAMOUNT.getDefValue();
    /** 贷方金额字段 */
    private String creditAmountProp = BillBalanceMapEnum.CREDITAMOUNT.getDefValue();
    /** 最新余额字段 */
    private String lstBalanceProp = BillBalanceMapEnum.LSTBALANCE.getDefValue();
    /** 有效余额字段 */
    private String valiBalanceProp = BillBalanceMapEnum.VALIBALANCE.getDefValue();
    /** 冻结余额字段（配置后才计算冻结余额） */
    private String freezeBalanceProp = null;

    /** 维度字段，Map<表单维度字段, 余额维度字段> */
    private final Map<String, String> dimenProps = new HashMap<>(8);

    /**
     * A second call with the same dimProp replaces the earlier balance field, since HashMap.put
     * keeps one value per key.
     */
    public void addDimenProp(String dimProp, String balProp) {
        dimenProps.put(dimProp, balProp);
    }

    private List<String> getCommonProps() {
        // Arrays.asList returns a fixed-size list, so callers copy it before adding to it; the
        // latest balance, debit, credit and end date names are left to getAllQueryProps.
        return Arrays.asList(billIdProp, orgProp, currencyProp, bizDateProp, amountProp, valiBalanceProp);
    }

    public List<String> getQueryProps() {
        // The copy into a new ArrayList is what lets this method and getAllQueryProps append
        // names; adding straight to the Arrays.asList view would throw
        // UnsupportedOperationException.
        List<String> props = new ArrayList<>(getCommonProps());
        if (isCalcFreezeBalance()) {
            props.add(freezeBalanceProp);
        }

        return props;
    }

    /**
     * Builds on a fresh list from getQueryProps, so each call returns a new list. Example: with
     * freeze balance and end date both set it holds 6 + 1 + 3 + 1 = 11 names; with neither set it
     * holds 6 + 3 = 9.
     */
    public List<String> getAllQueryProps() {
        List<String> queryProps = getQueryProps();
        queryProps.add(lstBalanceProp);
        queryProps.add(creditAmountProp);
        queryProps.add(debitAmountProp);
        if (EmptyUtil.isNoEmpty(endDateProp)) {
            queryProps.add(endDateProp);
        }
        return queryProps;
    }

    /**
     * Freeze balance is computed only after setFreezeBalanceProp is given a non-empty name; the
     * default null keeps it off.
     */
    public boolean isCalcFreezeBalance() {
        return EmptyUtil.isNoEmpty(freezeBalanceProp);
    }

    public boolean hasEndDate() {
        return EmptyUtil.isNoEmpty(getEndDateProp());
    }

    public String getBillIdProp() {
        return billIdProp;
    }

    public BalanceMapConfig setBillIdProp(String billIdProp) {
        this.billIdProp = billIdProp;
        return this;
    }

    public String getOrgProp() {
        return orgProp;
    }

    public BalanceMapConfig setOrgProp(String orgProp) {
        this.orgProp = orgProp;
        return this;
    }

    public String getCurrencyProp() {
        return currencyProp;
    }

    public BalanceMapConfig setCurrencyProp(String currencyProp) {
        this.currencyProp = currencyProp;
        return this;
    }

    public String getBizDateProp() {
        return bizDateProp;
    }

    public BalanceMapConfig setBizDateProp(String bizDateProp) {
        this.bizDateProp = bizDateProp;
        return this;
    }

    public String getEndDateProp() {
        return endDateProp;
    }

    public BalanceMapConfig setEndDateProp(String endDateProp) {
        this.endDateProp = endDateProp;
        return this;
    }

    public String getAmountProp() {
        return amountProp;
    }

    public BalanceMapConfig setAmountProp(String amountProp) {
        this.amountProp = amountProp;
        return this;
    }

    public String getDebitAmountProp() {
        return debitAmountProp;
    }

    public BalanceMapConfig setDebitAmountProp(String debitAmountProp) {
        this.debitAmountProp = debitAmountProp;
        return this;
    }

    public String getCreditAmountProp() {
        return creditAmountProp;
    }

    public BalanceMapConfig setCreditAmountProp(String creditAmountProp) {
        this.creditAmountProp = creditAmountProp;
        return this;
    }

    public String getLstBalanceProp() {
        return lstBalanceProp;
    }

    public BalanceMapConfig setLstBalanceProp(String lstBalanceProp) {
        this.lstBalanceProp = lstBalanceProp;
        return this;
    }

    public String getValiBalanceProp() {
        return valiBalanceProp;
    }

    public BalanceMapConfig setValiBalanceProp(String valiBalanceProp) {
        this.valiBalanceProp = valiBalanceProp;
        return this;
    }

    public String getFreezeBalanceProp() {
        return freezeBalanceProp;
    }

    /**
     * Passing null turns the freeze balance calculation back off, because isCalcFreezeBalance
     * tests this name.
     */
    public BalanceMapConfig setFreezeBalanceProp(String freezeBalanceProp) {
        this.freezeBalanceProp = freezeBalanceProp;
        return this;
    }

    /**
     * Returns the live map rather than a copy, so changes the caller makes alter this
     * configuration.
     */
    public Map<String, String> getDimenProps() {
        return dimenProps;
    }
}
