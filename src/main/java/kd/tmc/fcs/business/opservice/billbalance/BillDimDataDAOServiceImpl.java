/*
 * Reads bill data and maintains per-bill balance records. Query methods return platform data sets
 * for bill, amount, freeze and init data, and the loaders fetch existing balance rows in chunks of
 * bill ids. The delete, save and update methods each run in their own new transaction. The two
 * cleanup methods compare balance rows with current bills and with valid business dates, collect
 * stale ids, and then call the id-based delete. getBillBalanceAfterBizDateMap gathers per-bill
 * date ranges of balances after an end date, and addAfterBizDateBillBalance attaches reloaded
 * balance objects to those ranges with their ids cleared.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fcs.business.opservice.billbalance.config.BalanceMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;
import kd.tmc.fcs.common.enums.CreateBalCycleEnum;

/**
 * 按单据维度数据
 *
 */
public class BillDimDataDAOServiceImpl implements BillDimDataDAOService {

    /**
     * Batch size for every "in" filter and every save or update chunk; loadBillBalances halves it
     * to 500 for day-cycle configs.
     */
    private static final int SPLIT_SIZE = 1000;

    private static final Log logger = LogFactory.getLog(BillDimDataDAOServiceImpl.class);

    @Override
    public DataSet queryBillDataSet(String billEntity, String selectFields, QFilter filter) {
        // Only this query accepts a null filter: it passes a null filter array and so reads the
        // whole entity. The other query methods call filter.toArray() directly and need a non-null
        // filter.
        return QueryServiceHelper.queryDataSet(String.format("queryBillDataSet_%s", billEntity), billEntity, selectFields,
                filter != null ? filter.toArray() : null, null);
    }

    @Override
    public DataSet queryBillAmountDataSet(String billEntity, String selectFields, QFilter filter) {
        return QueryServiceHelper.queryDataSet(String.format("queryBillAmountDataSet_%s", billEntity), billEntity, selectFields,
                filter.toArray(), null);
    }

    @Override
    public DataSet queryBillInitAmountDataSet(String billEntity, String selectFields, QFilter filter) {
        return QueryServiceHelper.queryDataSet(String.format("queryBillInitAmountDataSet_%s", billEntity), billEntity, selectFields,
                filter.toArray(), null);
    }

    @Override
    public DataSet queryMaxDateBillBalance(BillDimBalanceConfig dimConfig, Set<Long> billIds, Date endDate) {
        BalanceMapConfig billBalConfig = dimConfig.getBillBalConfig();
        String billBalEntity = dimConfig.getBillBalEntity();
        List<List<Long>> splitList = ListUtils.splitList(new ArrayList<>(billIds), SPLIT_SIZE);

        String billIdProp = billBalConfig.getBillIdProp();
        String bizDateProp = billBalConfig.getBizDateProp();

        DataSet dsData = null;
        for (List<Long> billIdList:splitList) {
            // The strict "<" leaves out rows dated exactly on endDate.
            QFilter qFilter = new QFilter(bizDateProp, "<", endDate)
                    .and(billIdProp, "in", billIdList);
            List<String> queryProps = billBalConfig.getQueryProps();
            String selectProps = String.join(",", queryProps);
            DataSet dataSet = QueryServiceHelper.queryDataSet("queryMaxDateBillBalance", billBalEntity, selectProps,
                    qFilter.toArray(), null);
            DataSet dsGroupByBillId = null;
            // Separate copies feed the grouping and the join, so each works on its own data set.
            DataSet dataSet1 = dataSet.copy();
            DataSet dataSet2 = dataSet.copy();
            try {
                dsGroupByBillId = dataSet1.groupBy(new String[]{billIdProp})
                        .max(bizDateProp)
                        .finish();
                // Joining on the date as well as the bill id drops every row except those on the
                // bill's max date.
                DataSet dsMaxDate = dataSet2.join(dsGroupByBillId)
                        .on(billIdProp, billIdProp)
                        .on(bizDateProp, bizDateProp)
                        .select(queryProps.toArray(new String[0]), new String[0])
                        .finish();
                // Chunk results accumulate by union into the single returned data set.
                dsData = dsData != null ? dsData.union(dsMaxDate) : dsMaxDate;
            } finally {
                IOUtils.closeAllQuietly(dataSet, dataSet1, dataSet2, dsGroupByBillId);
            }
        }
        return dsData;
    }

    @Override
    public boolean deleteBillBalance(String billBalEntity, Set<Long> ids) {
        List<List<Long>> splitList = ListUtils.splitList(new ArrayList<>(ids), SPLIT_SIZE);
        // All chunks are deleted inside one new transaction that is separate from the caller's. On
        // any failure the transaction is marked for rollback and the exception is rethrown, so no
        // chunk stays deleted; true is returned only on success.
        try (TXHandle handle = TX.requiresNew()) {
            // 不锁原始单据，直接删除余额表
            try {
                for (List<Long> idList:splitList) {
                    QFilter qFilter = new QFilter("id", "in", idList);
                    DeleteServiceHelper.delete(billBalEntity, qFilter.toArray());
                }
            } catch (Exception e) {
                handle.markRollback();
                throw e;
            }
        }
        return true;
    }

    @Override
    public boolean deleteBillBalance(String billBalEntity, Set<Long> billIds, String billIdProp) {
        // An empty set returns false without opening a transaction.
        if (EmptyUtil.isEmpty(billIds)) {
            return false;
        }
        logger.info("deleteBillBalance billId: {}", billIds);
        List<List<Long>> splitList = ListUtils.splitList(new ArrayList<>(billIds), SPLIT_SIZE);

        try (TXHandle handle = TX.requiresNew()) {
            // 不锁原始单据，直接删除余额表
            try {
                for (List<Long> ids:splitList) {
                    // Deletes by the bill id property, removing every balance row of each listed
                    // bill, whatever its date.
                    DeleteServiceHelper.delete(billBalEntity,
                            new QFilter(billIdProp, "in", ids).toArray());
                }
            } catch (Exception e) {
                handle.markRollback();
                throw e;
            }
        }
        return true;
    }

    @Override
    public boolean saveBillBalance(List<DynamicObject> billBalances) {
        // Chunks of 1000 objects are saved in one new transaction, and a failure in any chunk
        // rolls back all of them.
        List<List<DynamicObject>> splitList = ListUtils.splitList(billBalances, SPLIT_SIZE);
        try (TXHandle handle = TX.requiresNew()) {
            try {
                for (List<DynamicObject> bills:splitList) {
                    SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                handle.markRollback();
                throw e;
            }
        }
        return true;
    }

    @Override
    public boolean updateBillBalance(List<DynamicObject> billBalances) {
        List<List<DynamicObject>> splitList = ListUtils.splitList(billBalances, SPLIT_SIZE);
        try (TXHandle handle = TX.requiresNew()) {
            try {
                for (List<DynamicObject> bills:splitList) {
                    // Same chunking and rollback as saveBillBalance, but it calls update instead
                    // of save.
                    SaveServiceHelper.update(bills.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                handle.markRollback();
                throw e;
            }
        }
        return true;
    }

    @Override
    public DataSet queryBillFreezeDataSet(String billEntity, String selectFields, QFilter filter) {
        return QueryServiceHelper.queryDataSet(String.format("queryBillFreezeDataSet_%s", billEntity), billEntity, selectFields,
                filter.toArray(), null);
    }

    @Override
    public List<DynamicObject> queryBillDimConfig(List<Long> configIds) {
        // Only enabled configs with billstatus "C" are returned. An empty configIds list returns
        // all such configs, not none.
        QFilter qFilter = new QFilter("enable", "=", "1")
                .and("billstatus", "=", "C");
        if (EmptyUtil.isNoEmpty(configIds)) {
            qFilter.and("id", "in", configIds);
        }
        Map<Object, DynamicObject> billDimMap = BusinessDataServiceHelper.loadFromCache("fcs_billdimbalance", qFilter.toArray());
        return new ArrayList<>(billDimMap.values());
    }

    @Override
    public List<DynamicObject> loadBillBalances(BillDimBalanceConfig dimConfig, Set<Long> billIds,
                                                Date beginDate, Date endDate, QFilter extFilter) {
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
        // Day-cycle configs load in batches of 500 bill ids; other cycles use 1000.
        boolean isByDay = CreateBalCycleEnum.isDay(dimConfig.getCreateBalCycle());
        List<List<Long>> splitList = ListUtils.splitList(new ArrayList<>(billIds), isByDay ? SPLIT_SIZE / 2 : SPLIT_SIZE);
        List<DynamicObject> balanceList = new ArrayList<>(10);

        List<String> baseDataProps = Arrays.asList(balanceMapConfig.getOrgProp(), balanceMapConfig.getCurrencyProp(), balanceMapConfig.getBillIdProp());
        List<String> allQueryProps = balanceMapConfig.getAllQueryProps();
        // 关联字段换成 字段.id
        int size = allQueryProps.size();
        // The org, currency and bill id properties are rewritten to "prop.id", so those reference
        // fields are selected by id. addAfterBizDateBillBalance later reads the bill id back
        // through "billIdProp.id".
        for (int i = 0; i < size; i++) {
            String prop = allQueryProps.get(i);
            if (baseDataProps.contains(prop)) {
                allQueryProps.set(i, prop + ".id");
            }
        }
        String selectProperties = String.join(",", allQueryProps);
        // modifytime is selected only when the config contains that property.
        if (dimConfig.containProp("modifytime")) {
            selectProperties += ",modifytime";
        }
        // A null beginDate means no lower date bound. Only the bill id, this begin date and
        // extFilter restrict the load.
        QFilter dateFilter = beginDate != null ? new QFilter(balanceMapConfig.getBizDateProp(), ">=", beginDate) : null;
        for (List<Long> billIdList:splitList) {
            QFilter qFilter = new QFilter(balanceMapConfig.getBillIdProp(), "in", billIdList);
            qFilter.and(dateFilter)
                    .and(extFilter);
            DynamicObject[] balances = BusinessDataServiceHelper.load(dimConfig.getBillBalEntity(),
                    selectProperties, qFilter.toArray());
            if (balances.length > 0) {
                balanceList.addAll(Arrays.asList(balances));
            }
        }

        return balanceList;
    }

    @Override
    public void deleteNotExistBillBalance(BillDimBalanceConfig dimConfig, DataSet dsBalance) {
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
        QFilter condition = dimConfig.getCondition();

        Set<Object> allBillIds = new HashSet<>(QueryServiceHelper.queryPrimaryKeys(dimConfig.getBillEntity(),
                condition != null ? condition.toArray() : null, null, -1));
        Set<Object> deleteBalBillIds = new HashSet<>(100);

        String billIdProp = balanceMapConfig.getBillIdProp();
        DataSet dataSet = dsBalance.copy().select(billIdProp);
        DataSet dsBillId = null;
        try {
            dsBillId = dataSet.distinct();
            dsBillId.forEach(d -> deleteBalBillIds.add(d.get(billIdProp)));

            deleteBalBillIds.removeAll(allBillIds);

            if (!deleteBalBillIds.isEmpty()) {
                // The remaining ids are cast to Long for the bill-id delete, which runs in its own
                // new transaction.
                deleteBillBalance(dimConfig.getBillBalEntity(), deleteBalBillIds.stream().map(d -> (Long) d).collect(Collectors.toSet()), billIdProp);
            }
        } finally {
            IOUtils.closeAllQuietly(dataSet, dsBillId);
        }
    }

    @Override
    public void deleteInValidDateBillBalance(BillDimBalanceConfig dimConfig, DataSet dsBill, DataSet dsAmount, DataSet dsBalance, Date endDate) {
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
        Set<Long> deleteBillBalIds = new HashSet<>(10);

        String billIdProp = balanceMapConfig.getBillIdProp();
        String bizDateProp = balanceMapConfig.getBizDateProp();
        String amountProp = balanceMapConfig.getAmountProp();

        Map<Long, Date> startDateMap = new HashMap<>(10);
        Map<Long, Set<Date>> billBizDateMap = new HashMap<>(10);

        DataSet dsAmountCopy = dsAmount.copy();
        for (Row row:dsAmountCopy) {
            Set<Date> dateTimeSets = billBizDateMap.computeIfAbsent(row.getLong(billIdProp), o-> new HashSet<>(10));
            dateTimeSets.add(DateUtils.truncateDate(row.getDate(bizDateProp)));
        }

        CreateBalCycleEnum createBalCycleEnum = CreateBalCycleEnum.getEnum(dimConfig.getCreateBalCycle());
        boolean isDay = CreateBalCycleEnum.DAY == createBalCycleEnum;
        DataSet dsBillCopy = dsBill.copy();
        Set<String> fieldSet = Arrays.stream(dsBillCopy.getRowMeta().getFieldNames()).collect(Collectors.toSet());
        // Without a startdate column in the bill data set, the method returns and deletes nothing.
        if (!fieldSet.contains("startdate")) {
            IOUtils.closeAllQuietly(dsAmountCopy, dsBillCopy);
            return;
        }
        boolean hasEndDate = fieldSet.contains("enddate");
        for (Row row:dsBillCopy) {
            Date startDate = row.getDate("startdate");
            if (startDate == null) {
                continue;
            }
            Date paramEndDate = endDate;
            if (hasEndDate) {
                Date billEndDate = row.getDate("enddate");
                if (billEndDate != null) {
                    // Takes the earlier of the bill's end date and endDate. Example: endDate 31
                    // Mar and bill enddate 15 Mar give 15 Mar.
                    paramEndDate = billEndDate.after(paramEndDate) ? paramEndDate : billEndDate;
                }
            }
            Long billId = row.getLong(billIdProp);
            // The start date is truncated to the day so it compares with the truncated balance
            // dates below.
            startDateMap.put(billId, DateUtils.truncateDate(startDate));
            if (!isDay) {
                // The keys of the returned map are added as valid dates for non-day cycles.
                TreeMap<Date, Date> bizDateMap = BillDimBalanceHelper.getBizDatesByCreateCycle(startDate, paramEndDate, createBalCycleEnum);
                Set<Date> dateTimeSets = billBizDateMap.computeIfAbsent(billId, o-> new HashSet<>(10));
                dateTimeSets.addAll(bizDateMap.keySet());
            }
        }

        // Sorting by bill and date makes sure a bill's first zero balance is recorded before its
        // later rows are checked.
        DataSet dsBalanceCopy = dsBalance.copy()
                .orderBy(new String[]{billIdProp, bizDateProp});
        try {
            Map<Long, Date> endBlanceDateMap = new HashMap<>(10);
            for (Row row:dsBalanceCopy) {
                Long billId = row.getLong(billIdProp);
                Date bizDate = DateUtils.truncateDate(row.getDate(bizDateProp));

                // 如果有余额为0的单据，即表示日期之后的都为0 直接删除
                Date endBalanceDate = endBlanceDateMap.get(billId);
                // Example: bill 5 has a zero balance on 3 Mar, so its 4 Mar row is deleted, while
                // the 3 Mar row itself is kept because it is not before itself.
                if (endBalanceDate != null && endBalanceDate.before(bizDate)) {
                    deleteBillBalIds.add(row.getLong("id"));
                } else if (row.getBigDecimal(amountProp).compareTo(BigDecimal.ZERO) == 0) {
                    endBlanceDateMap.put(billId, bizDate);
                }
                // 余额日期小于开始日期
                Date startDate = startDateMap.get(billId);
                // A row dated before the bill's start date is collected, even if an earlier check
                // already collected it; the set removes duplicates.
                if (startDate != null && startDate.after(bizDate)) {
                    deleteBillBalIds.add(row.getLong("id"));
                }

                Set<Date> dateTimeSets = billBizDateMap.get(billId);
                // For day cycles, only amount-row dates are in the map, so a bill without amount
                // rows loses all its balances. For other cycles, each date must also appear in the
                // set.
                if (dateTimeSets == null ||
                        (!isDay && !dateTimeSets.contains(bizDate))) {
                    // 余额不在此次有的单据业务日期里，可以直接删除
                    deleteBillBalIds.add(row.getLong("id"));
                }

            }
            if (!deleteBillBalIds.isEmpty()) {
                // Deletes by balance row id, not by bill id, in a new transaction.
                deleteBillBalance(dimConfig.getBillBalEntity(), deleteBillBalIds);
            }
        } finally {
            IOUtils.closeAllQuietly(dsAmountCopy, dsBillCopy, dsBalanceCopy);
        }
    }

    @Override
    public Map<Long, BillDimBalanceDateInfo> getBillBalanceAfterBizDateMap(BillDimBalanceConfig balanceConfig, Set<Long> billIdSet, Date endDate) {
        Map<Long, BillDimBalanceDateInfo> afterBizDateMap = new HashMap<>(billIdSet.size());
        BalanceMapConfig billBalConfig = balanceConfig.getBillBalConfig();
        String billIdProp = billBalConfig.getBillIdProp();
        String bizDateProp = billBalConfig.getBizDateProp();
        QFilter qFilter = new QFilter(billIdProp, "in", billIdSet)
                .and(bizDateProp, ">", endDate);
        String selectFields = String.join(",", billIdProp, bizDateProp,
                billBalConfig.getCreditAmountProp(), billBalConfig.getDebitAmountProp());
        DataSet dataSet = QueryServiceHelper.queryDataSet("getBillBalanceAfterBizDateMap",
                balanceConfig.getBillBalEntity(), selectFields, qFilter.toArray(), null);

        DataSet dsBizDate = dataSet.copy().groupBy(new String[]{billIdProp})
                .min(bizDateProp, "mindate")
                .max(bizDateProp, "maxdate")
                .finish();
        try {
            for (Row row:dsBizDate) {
                Long billId = row.getLong(billIdProp);
                afterBizDateMap.put(billId,
                        new BillDimBalanceDateInfo(row.getDate("mindate"), row.getDate("maxdate")));
            }

            // Adds the reloaded balance objects to the entries built above.
            addAfterBizDateBillBalance(balanceConfig, afterBizDateMap, dataSet);

            return afterBizDateMap;
        } finally {
            // Both data sets are closed even though the map is returned, because the map holds
            // only plain values and objects.
            IOUtils.closeAllQuietly(dataSet, dsBizDate);
        }

    }

    /**
     * Keeps only the rows with non-zero credit or debit. If none remain, the map is left with date
     * ranges only. Otherwise minDate is the earliest non-zero date across all these bills and
     * maxDate is the latest max date among them. The bills' balances with a non-zero credit or
     * debit are loaded from minDate,
     * their ids are cleared, and they are grouped by bill onto the map entries.
     */
    private void addAfterBizDateBillBalance(BillDimBalanceConfig balanceConfig, Map<Long, BillDimBalanceDateInfo> afterBizDateMap, DataSet dataSet) {
        BalanceMapConfig billBalConfig = balanceConfig.getBillBalConfig();
        String billIdProp = billBalConfig.getBillIdProp();
        String bizDateProp = billBalConfig.getBizDateProp();
        Date minDate = null, maxDate = null;
        Set<Long> billIds = new HashSet<>(10);
        DataSet dsAmount = dataSet.copy().filter(
                String.format("%s != 0 or %s != 0", billBalConfig.getCreditAmountProp(), billBalConfig.getDebitAmountProp()));
        if (dsAmount.isEmpty()) {
            dsAmount.close();
            return;
        } else {
            DataSet dsFilter = dsAmount;
            dsAmount = dsAmount.groupBy(new String[]{billIdProp})
                    .min(bizDateProp, "mindate")
                    .finish();
            for (Row row : dsAmount) {
                Long billId = row.getLong(billIdProp);
                billIds.add(billId);
                BillDimBalanceDateInfo balanceDateInfo = afterBizDateMap.get(billId);
                minDate = BillDimBalanceHelper.getMinDate(minDate, row.getDate("mindate"));
                // balanceDateInfo is never null here, because every bill in dsAmount comes from
                // the same rows that filled the map.
                maxDate = BillDimBalanceHelper.getMaxDate(maxDate, balanceDateInfo.getMaxDate());
            }
            IOUtils.closeAllQuietly(dsFilter, dsAmount);
        }

        QFilter amountFilter = new QFilter(billBalConfig.getCreditAmountProp(), "!=", BigDecimal.ZERO)
                .or(billBalConfig.getDebitAmountProp(), "!=", BigDecimal.ZERO);
        List<DynamicObject> billBalances = loadBillBalances(balanceConfig, billIds, minDate, maxDate, amountFilter);

        for (DynamicObject billBalance:billBalances) {
            // Clearing id detaches each object from its stored row. The bill id property is reset
            // to the plain id that was loaded through "billIdProp.id".
            billBalance.set("id", null);
            billBalance.set(billIdProp, billBalance.getLong(billIdProp + ".id"));
        }

        // Grouping uses the bill id just reset on each object.
        Map<Long, List<DynamicObject>> billBalanceMap = billBalances.stream().collect(Collectors.groupingBy(d->d.getLong(billIdProp)));

        for (Map.Entry<Long, List<DynamicObject>> entry:billBalanceMap.entrySet()) {
            BillDimBalanceDateInfo balanceDateInfo = afterBizDateMap.get(entry.getKey());
            // Only bills that had loaded balances get a list set; the other entries are not
            // changed.
            balanceDateInfo.setBillBalances(entry.getValue());
        }
    }
}
