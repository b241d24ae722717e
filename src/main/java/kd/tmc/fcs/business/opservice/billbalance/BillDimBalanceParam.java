/*
 * Holds the inputs for one balance run: the date range, an optional set of selected bill ids and
 * the dimension config, set through chained setters that each return this. When endDate is unset,
 * getParamEndDate and getLastTimeEndDate fall back to the current date. A null beginDate marks the
 * run as a rebuild, and a non-empty bill id set marks it as limited to chosen bills.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.util.Date;
import java.util.Set;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;

/**
 * 余额调度参数
 */
public class BillDimBalanceParam {

    private Date beginDate;
    private Date endDate;
    private Set<Object> billIds;
    private BillDimBalanceConfig dimConfig;

    // 参数初始化
    public static BillDimBalanceParam build(Date beginDate, Date endDate, BillDimBalanceConfig dimConfig) {
        // billIds stays null here, so hasSelectBill is false until setBillIds supplies a non-empty
        // set.
        return new BillDimBalanceParam()
                .setBeginDate(beginDate)
                .setEndDate(endDate)
                .setDimConfig(dimConfig);
    }

    public Date getParamEndDate() {
        return endDate != null ? endDate : DateUtils.getCurrentDate();
    }

    public Date getLastTimeEndDate() {
        // Passes the effective end date, never null, through DateUtils.getDataFormat with the flag
        // false.
        return DateUtils.getDataFormat(getParamEndDate(), Boolean.FALSE);
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public BillDimBalanceParam setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BillDimBalanceParam setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public BillDimBalanceParam setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
        return this;
    }

    public BillDimBalanceConfig getDimConfig() {
        return dimConfig;
    }

    public BillDimBalanceParam setDimConfig(BillDimBalanceConfig dimConfig) {
        this.dimConfig = dimConfig;
        return this;
    }

    public boolean isRebuild() {
        return beginDate == null;
    }

    public boolean hasSelectBill() {
        return EmptyUtil.isNoEmpty(billIds);
    }
}
