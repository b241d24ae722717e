/*
 * Holds one bill's share of a balance run: its id, the date range its balances are filled over
 * and its amount rows in business date order. The end date alone can be moved afterwards, so the
 * fill can reach balances already stored after the run's own range.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;

/**
 * 单据余额信息
 */
public class BillDimBalanceInfo {

    private final Long billId;
    private final Date beginDate;
    private Date endDate;
    /** 单据金额数据 */
    private final List<Row> rows;

    private BillDimBalanceInfo(Long billId, Date beginDate, Date endDate, List<Row> rows) {
        this.billId = billId;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.rows = rows;
    }

    public static BillDimBalanceInfo build(Long billId, Date beginDate, Date endDate, List<Row> rows) {
        return new BillDimBalanceInfo(billId, beginDate, endDate, rows);
    }

    public Long getBillId() {
        return billId;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BillDimBalanceInfo setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    /**
     * Returns the list it was built with, not a copy.
     */
    public List<Row> getRows() {
        return rows;
    }
}
