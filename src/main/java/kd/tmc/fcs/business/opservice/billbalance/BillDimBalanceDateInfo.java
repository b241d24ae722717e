/*
 * Holds the date range of one bill's balances stored after a run's end date, together with the
 * stored balances reloaded for it. The balances stay null until they are set.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据余额日期信息
 */
public class BillDimBalanceDateInfo {

    /** 最小余额日期 */
    private final Date minDate;
    /** 最大余额日期 */
    private final Date maxDate;
    /** 单据余额数据 */
    private List<DynamicObject> billBalances;

    public BillDimBalanceDateInfo(Date minDate, Date maxDate) {
        this.minDate = minDate;
        this.maxDate = maxDate;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public List<DynamicObject> getBillBalances() {
        return billBalances;
    }

    public BillDimBalanceDateInfo setBillBalances(List<DynamicObject> billBalances) {
        this.billBalances = billBalances;
        return this;
    }
}
