/*
 * Recomputes a bill-dimension balance table from bill amount rows, carrying each bill's balance
 * forward from its last stored balance. updateBillBalance reads bills and amounts through
 * BillDimDataService and groups the amounts by bill id. It seeds each bill with its latest balance
 * before its begin date, then rolls amount, valid balance and freeze balance through the rows,
 * filling dates without amounts by the configured cycle. saveBillBalances then matches results to
 * stored rows by bill, currency and day to update, insert or delete duplicates. All persistence
 * goes through the shared BillDimDataDAOService.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.business.opservice.billbalance.config.BalanceMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;
import kd.tmc.fcs.common.enums.CreateBalCycleEnum;

/**
 * 单据维度余额信息增量更新
 * 上一天余额信息，作为下一天余额计算的基础来源
 */
public class BillDimBalanceService {

    /**
     * Initial capacity for the lists, sets and maps built here; it is only a sizing hint and the
     * collections still grow as needed.
     */
    private final static int INIT_SIZE = 10;

    private static final Log logger = LogFactory.getLog(BillDimBalanceService.class);

    /**
     * Every query, insert, update and delete in this class goes through this DAO, so the instance
     * held here decides where balances are read and written.
     */
    private BillDimDataDAOService dataDaoService = null;

    /**
     * Takes the DAO from the caller so another BillDimDataDAOService implementation can be
     * supplied; the same instance is handed to each BillDimDataService created here.
     */
    public BillDimBalanceService(BillDimDataDAOService dataDaoService) {
        this.dataDaoService = dataDaoService;
    }

    /**
     * Falls back to BillDimDataDAOServiceImpl when no DAO is given.
     */
    public BillDimBalanceService() {
        this.dataDaoService = new BillDimDataDAOServiceImpl();
    }

    /**
     * 增量更新单据余额比对表数据
     *
     * @param param 更新条件
     */
    public void updateBillBalance(BillDimBalanceParam param) {
        // A new data service is made per call and shares this class's DAO; bills are read first,
        // and the amount query receives a copy of the bill data set so dsBill stays usable for the
        // later steps.
        BillDimDataService dimenService = new BillDimDataService(dataDaoService);

        // 根据查询条件查询单据数据
        DataSet dsBill = dimenService.getBillData(param);
        // Returning here also skips the deletion of invalid balances, so stored balances are left
        // untouched when no bill matches.
        if (dsBill == null || dsBill.isEmpty()) {
            close(dsBill);
            return;
        }
        // 根据单据，查询单据金额数据
        DataSet dsAmount = dimenService.getBillAmount(param, dsBill.copy());

        // 单据金额生成余额，更新已有余额数据
        try {
            // Both data sets are closed in finally even when the update throws, because the
            // private overload reads them several times through copies and iteration.
            updateBillBalance(param, dsBill, dsAmount);
        } finally {
            // 关闭DataSet
            close(dsBill, dsAmount);
        }
    }

    /**
     * Runs the steps in a fixed order: seed opening balances, delete invalid stored balances, roll
     * each bill's rows forward, carry forward bills without amounts, then save. The field names of
     * dsAmount decide which columns getBillBalances copies into each new balance object.
     */
    private void updateBillBalance(BillDimBalanceParam param, DataSet dsBill, DataSet dsAmount) {
        BillDimBalanceConfig dimConfig = param.getDimConfig();
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
        boolean isRebuild = param.isRebuild();
        // 更新单据余额数据
        String billBalEntity = dimConfig.getBillBalEntity();
        String billIdProp = balanceMapConfig.getBillIdProp();
        String[] fieldNames = dsAmount.getRowMeta().getFieldNames();
        // 将金额数据按单据组合
        Map<Long, List<Row>> billIdGroupMap = getBillIdGroupMap(dsAmount.copy(), billIdProp);
        // Collects every balance object produced for all bills so they are saved in a single pass
        // at the end.
        List<DynamicObject> saveBillBalances = new ArrayList<>(INIT_SIZE);

        // 起始日期对应的单据
        Map<Date, Set<Long>> dateBillMap = new HashMap<>(billIdGroupMap.size());
        // 单据金额数据生成余额，余额区间，并集已有单据余额数据区间，
        List<BillDimBalanceInfo> balanceInfoList = getBillDimBalanceInfos(billIdGroupMap, param);
        // Holds the latest stored balance before each bill's begin date as its opening value; it
        // stays empty on a rebuild, so every bill then starts from zero.
        Map<Long, DynamicObject> lastBillBalanceMap = new HashMap<>(INIT_SIZE);
        // 重构，不需要获取上一天的余额
        if (!isRebuild) {
            // 按起始日期将单据分组
            dateBillMap = balanceInfoList.stream().collect(Collectors.groupingBy(BillDimBalanceInfo::getBeginDate, Collectors.mapping(BillDimBalanceInfo::getBillId, Collectors.toSet())));
            // Issues one query per distinct begin date rather than one per bill. Each bill has a
            // single BillDimBalanceInfo, so a bill id falls into only one group and putAll never
            // overwrites another bill's seed.
            for (Map.Entry<Date, Set<Long>> entry : dateBillMap.entrySet()) {
              // 查询每个单据在起始日期前的最后一条余额数据
              lastBillBalanceMap.putAll(getLastDateBillBalance(dimConfig, entry.getValue(), entry.getKey()));
            }
        }

        // 查询单据余额数据，排除无效的余额数据：单据不存在，金额日期不存在，
        // 内部账户余额不查询及删除无效余额
        if (!dimConfig.isInnerAccountBalance()) {
            // Loads stored balances, selecting only id, bill, biz date and amount, limited to the
            // parameter date range and to any selected bills, for the two deletes below.
            DataSet dsBalance = queryBillBalanceDataSet(param);
            // The deletions run before the new balances are computed, so the stored rows loaded
            // later in saveBillBalances no longer include the ones removed here.
            dataDaoService.deleteInValidDateBillBalance(dimConfig, dsBill, dsAmount, dsBalance, param.getParamEndDate());

            // 未选择单据时，删除单据不存在的余额数据
            if (!param.hasSelectBill()) {
                // With explicit bill ids the balance query covers only those bills, so this
                // cleanup runs only on an update that is not restricted to selected bills.
                dataDaoService.deleteNotExistBillBalance(dimConfig, dsBalance);
            }
            close(dsBalance);
        }

        // 单据余额，查询范围内余额日期范围，再根据金额日期不断更新增量单据日期范围
        Map<Long, BillDimBalanceDateInfo> afterBizDateMap = dataDaoService.getBillBalanceAfterBizDateMap(dimConfig, billIdGroupMap.keySet(), param.getParamEndDate());
        //单据金额数据生成余额数据
        for (BillDimBalanceInfo balanceInfo : balanceInfoList) {
            Long billId = balanceInfo.getBillId();
            BillDimBalanceDateInfo afterBizDate = afterBizDateMap.get(billId);
            // Stretches the fill range through getMaxDate with the stored rows' max date, so
            // addBillDayBalance fills toward those stored rows instead of stopping at the bill's
            // own end date.
            if (afterBizDate != null) {
                balanceInfo.setEndDate(BillDimBalanceHelper.getMaxDate(balanceInfo.getEndDate(),
                    afterBizDate.getMaxDate()));
            }
            DynamicObject lastBillBalance = !isRebuild ? lastBillBalanceMap.get(billId) : null;
            // Converts the bill's date-sorted amount rows into new balance objects. The stored
            // rows appended next come after them, so the list is rolled in that order.
            List<DynamicObject> billBalances = getBillBalances(billBalEntity, fieldNames, balanceInfo.getRows(), dimConfig);
            if (afterBizDate != null && afterBizDate.getBillBalances() != null) {
                billBalances.addAll(afterBizDate.getBillBalances());
            }
            // The cycle decides how the rows are rolled. By amount, each row simply gets its
            // running balance and no gaps are filled. Otherwise addBillDayBalance also creates
            // rows for dates without amounts, may drop all-empty rows and returns a new list.
            String createBalCycle = dimConfig.getCreateBalCycle();
            if (CreateBalCycleEnum.isAmount(createBalCycle)) {
                updateDayBillBalance(billBalances, lastBillBalance, balanceMapConfig);
            } else {
                // 增量汇总日余额数据
                billBalances = addBillDayBalance(dimConfig, billBalances, lastBillBalance, balanceInfo);
            }
            saveBillBalances.addAll(billBalances);
        }
        // 没有金额数据的单据，根据上一次余额补充余额数据
        if (!isRebuild) {
            List<DynamicObject> billBalances = addNoAmountBillBalance(param, dsBill, billIdGroupMap.keySet(), dateBillMap);
            saveBillBalances.addAll(billBalances);
        }
        // 保存余额数据：已有余额更新，其余新增
        if (!EmptyUtil.isEmpty(saveBillBalances)) {
            saveBillBalances(param, saveBillBalances, afterBizDateMap);
        }
    }

    /**
     * Merges the computed balances into storage by matching each object on bill, currency and day
     * against stored rows from the earliest computed date to the parameter end date. A match has
     * its non-key properties overwritten, surplus matches are deleted, and unmatched objects are
     * inserted.
     */
    private void saveBillBalances(BillDimBalanceParam param, List<DynamicObject> saveBillBalances,
        Map<Long, BillDimBalanceDateInfo> afterBizDateMap) {
        BillDimBalanceConfig dimConfig = param.getDimConfig();
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
        String billIdProp = balanceMapConfig.getBillIdProp();
        String bizDateProp = balanceMapConfig.getBizDateProp();
        String currencyProp = balanceMapConfig.getCurrencyProp();
        List<DynamicObject> updateBalances = new ArrayList<>(INIT_SIZE), addBalances = new ArrayList<>(INIT_SIZE);
        // 单据日期排序
        Map<Long, List<DynamicObject>> saveBillBalanceMap = saveBillBalances.parallelStream().collect(Collectors
                .groupingBy(d -> d.getLong(billIdProp), Collectors.collectingAndThen(Collectors.toList(),
                        list -> list.stream().sorted(Comparator.comparing(t -> t.getDate(bizDateProp)))
                                .collect(Collectors.toList()))));
        updateBillBalanceEndDate(dimConfig, saveBillBalanceMap, afterBizDateMap);

        // The earliest biz date across all bills is the lower bound of the load, so every stored
        // row that could match a computed key is fetched in one query.
        DynamicObject minDateBalance = saveBillBalances.parallelStream().min(Comparator.comparing(b -> b.getDate(bizDateProp))).get();
        Date minDateBalanceDate = minDateBalance.getDate(bizDateProp);
        List<DynamicObject> billBalances = dataDaoService.loadBillBalances(dimConfig, saveBillBalanceMap.keySet(), minDateBalanceDate, param.getParamEndDate(), null);

        Map<String, List<DynamicObject>> balanceMap = billBalances.stream()
                .collect(Collectors.groupingBy(b -> getBalanceKey(b, balanceMapConfig)));
        // 不更新单据、币种、日期及组织属性
        Set<String> notUpdateProps = new HashSet<>(Arrays.asList(billIdProp, currencyProp, bizDateProp,
                balanceMapConfig.getOrgProp()));
        // Every queried property except the key fields and org is copied onto a matched stored
        // row, so that row keeps its identity.
        List<String> updateProps = balanceMapConfig.getAllQueryProps().stream().filter(p -> !notUpdateProps.contains(p))
                .collect(Collectors.toList());
        // 移除不存在的属性
        DynamicObject billBalanceInfo = saveBillBalances.get(0);
        for (int i = updateProps.size() - 1; i >= 0; i--) {
            if (!billBalanceInfo.containsProperty(updateProps.get(i))) {
                updateProps.remove(i);
            }
        }
        List<Long> deleteBalanceIds = new ArrayList<>(INIT_SIZE);
        for (Map.Entry<Long, List<DynamicObject>> entry : saveBillBalanceMap.entrySet()) {
            List<DynamicObject> saveBillBalanceList = entry.getValue();
            int size = saveBillBalanceList.size() - 1;
            for (int i = 0; i <= size; i++) {
                DynamicObject saveBillBalance = saveBillBalanceList.get(i);
                String balanceKey = getBalanceKey(saveBillBalance, balanceMapConfig);
                List<DynamicObject> billBalanceList = balanceMap.get(balanceKey);
                // When storage holds several rows with the same key, the first is kept and updated
                // and the rest are queued for deletion. The set built at the end drops repeated
                // ids when several computed objects hit the same key.
                if (billBalanceList != null) {
                    DynamicObject billBalance = billBalanceList.get(0);
                    if (billBalanceList.size() > 1) {
                        for (int j = 1; j < billBalanceList.size(); j++) {
                            deleteBalanceIds.add(billBalanceList.get(j).getLong("id"));
                        }
                    }
                    updateProps.forEach(p -> billBalance.set(p, saveBillBalance.get(p)));
                    updateBalances.add(billBalance);
                } else {
                    // Registering the new object under its key means a later computed object with
                    // the same key updates this one instead of inserting a second row.
                    addBalances.add(saveBillBalance);
                    balanceMap.put(balanceKey, Collections.singletonList(saveBillBalance));
                }
            }
        }
        // Inserts run before updates, and deletes run last; each write is skipped when its list is
        // empty.
        if (!addBalances.isEmpty()) {
            dataDaoService.saveBillBalance(addBalances);
        }
        if (!updateBalances.isEmpty()) {
            dataDaoService.updateBillBalance(updateBalances);
        }
        if (!deleteBalanceIds.isEmpty()) {
            dataDaoService.deleteBillBalance(dimConfig.getBillBalEntity(), new HashSet<>(deleteBalanceIds));
        }
    }

    /**
     * Sets each computed row's end date to the next row's biz date for the same bill. The last row
     * ends at the min date of the bill's afterBizDateMap entry when that entry's max date lies
     * after the row, and at MAX_ENDDATE otherwise. For rows on days 1, 2 and 5 and an entry
     * spanning days 8 to 10, the end dates become 2, 5 and 8.
     */
    private void updateBillBalanceEndDate(BillDimBalanceConfig dimConfig,
        Map<Long, List<DynamicObject>> saveBillBalanceMap, Map<Long, BillDimBalanceDateInfo> afterBizDateMap) {
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
        // 单据余额表没有结束日期属性时不处理
        if (!balanceMapConfig.hasEndDate()) {
            return;
        }
        String bizDateProp = balanceMapConfig.getBizDateProp();
        for (Map.Entry<Long, List<DynamicObject>> entry : saveBillBalanceMap.entrySet()) {
            Long billId = entry.getKey();
            List<DynamicObject> saveBillBalanceList = entry.getValue();
            int size = saveBillBalanceList.size() - 1;
            for (int i = 0; i <= size; i++) {
                DynamicObject saveBillBalance = saveBillBalanceList.get(i);
                Date nextBizDate;
                if (i < size) {
                    DynamicObject nextBalanceObj = saveBillBalanceList.get(i + 1);
                    nextBizDate = nextBalanceObj.getDate(bizDateProp);
                } else {
                    BillDimBalanceDateInfo dateInfo = afterBizDateMap.get(billId);
                    if (dateInfo == null) {
                        nextBizDate = BillDimBalanceHelper.MAX_ENDDATE;
                    } else if (dateInfo.getMaxDate()
                        .compareTo(saveBillBalance.getDate(balanceMapConfig.getBizDateProp())) <= 0) {
                        nextBizDate = BillDimBalanceHelper.MAX_ENDDATE;
                    } else {
                        nextBizDate = dateInfo.getMinDate();
                    }
                }
                saveBillBalance.set(balanceMapConfig.getEndDateProp(), nextBizDate);
            }
        }
    }

    /**
     * Builds the match key from bill id, currency id and the biz date formatted as yyyyMMdd, so
     * the time of day is ignored. For example, bill 1001 in currency 1 gives 1001_1_ followed by
     * the eight date digits.
     */
    private String getBalanceKey(DynamicObject balance, BalanceMapConfig balanceMapConfig) {
        long billId = getBillId(balance, balanceMapConfig.getBillIdProp());
        long currencyId = getBillId(balance, balanceMapConfig.getCurrencyProp());
        Date balanceDate = balance.getDate(balanceMapConfig.getBizDateProp());
        return billId + "_" + currencyId + "_" + DateUtils.formatString(balanceDate, "yyyyMMdd");
    }

    /**
     * Reads an id from a property that holds a referenced object, a raw id or nothing. When the
     * property is empty it falls back to the property named with an _id suffix, and it returns 0
     * when that is absent too.
     */
    private long getBillId(DynamicObject balance, String billIdProp) {
        Object bill = balance.get(billIdProp);
        if (bill == null) {
            String idProp = billIdProp + "_id";
            if (balance.containsProperty(idProp)) {
                return balance.getLong(idProp);
            }
            return 0;
        }
        return bill instanceof DynamicObject ? ((DynamicObject) bill).getLong("id") : Long.parseLong(bill.toString());
    }

    /**
     * Carries forward bills that appear in dsBill but have no amount rows. Each one's latest
     * balance before the begin date is repeated from the day after its biz date up to the
     * parameter end date, with zero debit and credit. Bills with no stored balance at all produce
     * nothing.
     */
    private List<DynamicObject> addNoAmountBillBalance(BillDimBalanceParam param, DataSet dsBill,
        Set<Long> amountBillIdSet, Map<Date, Set<Long>> dateBillMap) {
        BillDimBalanceConfig dimConfig = param.getDimConfig();
        BalanceMapConfig billBalConfig = dimConfig.getBillBalConfig();
        String billIdProp = billBalConfig.getBillIdProp();
        Set<Long> billIdSet = new HashSet<>(INIT_SIZE);
        dsBill.forEach(d -> billIdSet.add(d.getLong(billIdProp)));
        billIdSet.removeAll(amountBillIdSet);

        List<DynamicObject> billBalanceList = new ArrayList<>(INIT_SIZE);
        if (!billIdSet.isEmpty()) {
            // The begin date defaults to today when the parameter has none. The end is passed as
            // the day after the parameter end date, the same one-day offset that addBillDayBalance
            // uses for its final fill.
            Date currentDate = DateUtils.getCurrentDate();
            Date beginDate = param.getBeginDate() == null ? currentDate : param.getBeginDate();
            Date endDate = DateUtils.getNextDay(param.getParamEndDate(), 1);
            boolean calcFreezeBalance = billBalConfig.isCalcFreezeBalance();
            Map<Long, DynamicObject> lastBillBalancMap = getLastDateBillBalance(dimConfig, billIdSet, beginDate);
            for (Map.Entry<Long, DynamicObject> entry : lastBillBalancMap.entrySet()) {
                TreeMap<Date, DynamicObject> balanceObjMap = new TreeMap<>();
                DynamicObject billBalance = entry.getValue();
                // When freeze balance is not calculated, the carried freeze is zero here rather
                // than derived from the stored valid balance.
                BigDecimal lstFreezeBalance = calcFreezeBalance
                    ? billBalance.getBigDecimal(billBalConfig.getFreezeBalanceProp()) : BigDecimal.ZERO;
                Date lastBizDate = billBalance.getDate(billBalConfig.getBizDateProp());
                Date startDate = DateUtils.truncateDate(DateUtils.getNextDay(lastBizDate, 1));
                addBillBalanceByDate(dimConfig, startDate, endDate,
                    billBalance.getBigDecimal(billBalConfig.getAmountProp()), lstFreezeBalance, balanceObjMap,
                    billBalance);
                billBalanceList.addAll(balanceObjMap.values());
                // 记录补充余额的起始日期对应的单据
                Set<Long> idSet = dateBillMap.computeIfAbsent(startDate, d -> new HashSet<>(INIT_SIZE));
                idSet.add(entry.getKey());
            }
        }
        return billBalanceList;
    }

    /**
     * 按单据分组
     */
    private Map<Long, List<Row>> getBillIdGroupMap(DataSet dataSet, String billIdProp) {
        // Iterates the data set once, which is why the caller passes a copy. The rows keep the
        // data set's order until getBillDimBalanceInfos sorts them.
        Map<Long, List<Row>> billAmountMap = new HashMap<>(INIT_SIZE);
        for (Row row : dataSet) {
            List<Row> rows = billAmountMap.computeIfAbsent(row.getLong(billIdProp), o -> new ArrayList<>(INIT_SIZE));
            rows.add(row);
        }
        return billAmountMap;
    }

    private DataSet queryBillBalanceDataSet(BillDimBalanceParam param) {
        // Selects stored balance rows with a biz date up to the parameter end date, starting at
        // the begin date when one is set and limited to the selected bill ids when there are any.
        BillDimBalanceConfig dimConfig = param.getDimConfig();
        BalanceMapConfig billBalConfig = dimConfig.getBillBalConfig();
        QFilter qFilter = new QFilter(billBalConfig.getBizDateProp(), "<=", param.getParamEndDate());
        if (param.getBeginDate() != null) {
            qFilter.and(billBalConfig.getBizDateProp(), ">=", param.getBeginDate());
        }
        String billIdProp = billBalConfig.getBillIdProp();
        String selectProps = String.join(",", "id", billIdProp, billBalConfig.getBizDateProp(),
            billBalConfig.getAmountProp());
        if (EmptyUtil.isNoEmpty(param.getBillIds())) {
            qFilter = qFilter.and(billIdProp, "in", param.getBillIds());
        }
        return dataDaoService.queryBillDataSet(dimConfig.getBillBalEntity(), selectProps, qFilter);
    }

    private List<BillDimBalanceInfo> getBillDimBalanceInfos(Map<Long, List<Row>> billIdGroupMap,
        BillDimBalanceParam param) {
        // Builds one BillDimBalanceInfo per bill and sorts its rows by biz date in place, which
        // the running totals and gap filling rely on. Every group has at least one row, because
        // groups are created only when a row is added.
        BalanceMapConfig balanceMapConfig = param.getDimConfig().getBillBalConfig();
        String billIdProp = balanceMapConfig.getBillIdProp();
        String bizDateProp = balanceMapConfig.getBizDateProp();
        List<BillDimBalanceInfo> balanceInfoList =
            new ArrayList<>(billIdGroupMap.size());
        for (Map.Entry<Long, List<Row>> entry : billIdGroupMap.entrySet()) {
            List<Row> rows = entry.getValue();
            rows.sort(Comparator.comparing(r -> r.getDate(bizDateProp)));
            Row firstRow = rows.get(0), lastRow = rows.get(rows.size() - 1);
            // 补充没有金额数据的日期区间
            Date beginDate = getBeginDate(param, firstRow);
            Date endDate = getEndDate(param, lastRow);
            Long billId = firstRow.getLong(billIdProp);
            balanceInfoList.add(BillDimBalanceInfo.build(billId, beginDate, endDate, rows));
        }
        return balanceInfoList;
    }

    /**
     * 按金额生成余额时，逐条累计余额，并更新冻结余额和有效余额
     */
    private void updateDayBillBalance(List<DynamicObject> billBalances, DynamicObject lastBillBalance,
        BalanceMapConfig balanceMapConfig) {
        // With no stored seed the opening amount is zero and the valid balance equals it, so the
        // opening freeze is zero. For example, a seed of 100 with a valid balance of 80 gives a
        // freeze of 20. A row with credit 50 and debit 30 then gets 100 as its last balance and
        // 120 as its amount.
        BigDecimal lstBalance = lastBillBalance != null ? lastBillBalance.getBigDecimal(balanceMapConfig.getAmountProp())
            : BigDecimal.ZERO;
        BigDecimal lstValidBalance = lastBillBalance != null
            ? lastBillBalance.getBigDecimal(balanceMapConfig.getValiBalanceProp()) : lstBalance;
        BigDecimal lstFreezeBalance = lstBalance.subtract(lstValidBalance);

        int size = billBalances.size();
        for (int i = 0; i < size; i++) {
            DynamicObject billBalanceObj = billBalances.get(i);
            BigDecimal creditAmount = billBalanceObj.getBigDecimal(balanceMapConfig.getCreditAmountProp());
            BigDecimal debitAmount = billBalanceObj.getBigDecimal(balanceMapConfig.getDebitAmountProp());
            billBalanceObj.set(balanceMapConfig.getLstBalanceProp(), lstBalance);
            // Each row's amount is the previous running amount plus credit minus debit and becomes
            // the opening of the next row, so the order of the list decides the result.
            billBalanceObj.set(balanceMapConfig.getAmountProp(), lstBalance.add(creditAmount).subtract(debitAmount));
            lstBalance = billBalanceObj.getBigDecimal(balanceMapConfig.getAmountProp());
            lstFreezeBalance = updateFreezeBalance(lstBalance, lstFreezeBalance, billBalanceObj, balanceMapConfig);
        }
    }

    /**
     * 根据单据更新该单据每天余额
     *
     * @param configId 余额表单据维度配置id
     * @param billIds 单据
     * @param beginDate 起始日期
     */
    public void updateBillBalanceByBillId(Long configId, Set<Object> billIds, Date beginDate) {
        // The end date combines beginDate and today through getMaxDate. Failures are only logged
        // here, because isThrowException is passed as false.
        Date endDate = BillDimBalanceHelper.getMaxDate(beginDate, DateUtils.getCurrentDate());
        updateBillBalanceByBillDimConfig(Collections.singletonList(configId), billIds, beginDate, endDate, Boolean
            .FALSE);
    }

    public void updateBillBalanceByBillDimConfig(List<Long> configIds, Set<Object> billIds, Date beginDate,
        Date endDate, boolean isThrowException) {
        // Each configuration is processed on its own, and a null end date means today. A failure
        // is logged together with the serialized parameter and stops the loop only when
        // isThrowException is set.
        List<DynamicObject> dimConfigObjs = dataDaoService.queryBillDimConfig(configIds);
        if (dimConfigObjs.isEmpty()) {
            return;
        }
        if (endDate == null) {
            endDate = DateUtils.getCurrentDate();
        }
        for (DynamicObject dimConfigObj : dimConfigObjs) {
            Date startDate = beginDate;
            BillDimBalanceConfig dimConfig = BillDimBalanceHelper.getBillDimBalanceConfig(dimConfigObj);
            // The 30-day window replaces beginDate only for day-cycle configurations with no bill
            // ids when errors are not thrown. startDate is reset from beginDate for every
            // configuration, so one configuration's window never carries over to the next.
            if (!isThrowException && EmptyUtil.isEmpty(billIds)
                && CreateBalCycleEnum.isDay(dimConfig.getCreateBalCycle())) {
                // 按天创建余额数据且未指定单据时，只查最近30天的数据
                startDate = DateUtils.getLastDay(DateUtils.truncateDate(endDate), 30);
            }
            BillDimBalanceParam param = BillDimBalanceParam.build(startDate, endDate, dimConfig)
                .setBillIds(billIds);
            logger.info("start updateBillBalance: {}", SerializationUtils.toJsonString(param));
            try {
                updateBillBalance(param);
                // 更新单据余额表余额刷新时间
                dimConfigObj.set("lastbaltime", new Date());
                dataDaoService.saveBillBalance(Collections.singletonList(dimConfigObj));
            } catch (Exception e) {
                logger.error(String.format("updateBillBalance error, param: %s",
                    SerializationUtils.toJsonString(param)), e);
                if (isThrowException) {
                    throw e;
                }
            }
        }
    }

    /**
     * Shared cleanup for the finally blocks above and in getLastDateBillBalance; it accepts any
     * number of data sets.
     */
    private void close(DataSet... dsDatas) {
        IOUtils.closeAllQuietly(dsDatas);
    }

    /**
     * The opening date starts from the parameter begin date. When the configuration names a start
     * date property, the row's startdate column truncated to the day is combined with it through
     * getMaxDate. The first amount row's truncated biz date is then combined through getMinDate,
     * so an earlier amount can pull the opening back. A null biz date leaves the result unchanged.
     */
    private Date getBeginDate(BillDimBalanceParam param, Row firstRow) {
        BillDimBalanceConfig dimenInfo = param.getDimConfig();
        Date beginDate = param.getBeginDate();
        if (EmptyUtil.isNoEmpty(dimenInfo.getStartDateProp())) {
            beginDate = BillDimBalanceHelper.getMaxDate(beginDate,
                DateUtils.truncateDate(firstRow.getDate("startdate")));
        }
        Object bizDate = firstRow.get(dimenInfo.getBillBalConfig().getBizDateProp());
        return EmptyUtil.isNoEmpty(bizDate)
            ? BillDimBalanceHelper.getMinDate(beginDate, DateUtils.truncateDate((Date)bizDate)) : beginDate;
    }

    /**
     * Mirrors getBeginDate for the last amount row. The enddate column is combined through
     * getMinDate, a null result falls back to today, and the last biz date is combined through
     * getMaxDate, so a later amount can push the end outward.
     */
    private Date getEndDate(BillDimBalanceParam param, Row row) {
        BillDimBalanceConfig dimenInfo = param.getDimConfig();
        Date endDate = param.getEndDate();
        if (EmptyUtil.isNoEmpty(dimenInfo.getEndDateProp())) {
            endDate = BillDimBalanceHelper.getMinDate(endDate, DateUtils.truncateDate(row.getDate("enddate")));
        }
        if (endDate == null) {
            endDate = DateUtils.getCurrentDate();
        }
        Object bizDate = row.get(dimenInfo.getBillBalConfig().getBizDateProp());
        return EmptyUtil.isNoEmpty(bizDate)
            ? BillDimBalanceHelper.getMaxDate(endDate, DateUtils.truncateDate((Date)bizDate)) : endDate;
    }

    /**
     * 根据上一次余额和本期发生额计算余额，并按生成周期补充缺失日期的余额数据
     */
    private List<DynamicObject> addBillDayBalance(BillDimBalanceConfig dimConfig,
        List<DynamicObject> billBalanceObjs, DynamicObject lastBillBalance, BillDimBalanceInfo balanceInfo) {
        // Rolls the sorted rows forward from the seed and fills dates without amounts with copies
        // of the running balance. Results are keyed by date in a TreeMap, so they come back in
        // date order and a later put on the same date replaces an earlier one.
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
        String amountProp = balanceMapConfig.getAmountProp(),
            balDebitAmountProp = balanceMapConfig.getDebitAmountProp(),
            balCreditAmountProp = balanceMapConfig.getCreditAmountProp(),
            balBizDateProp = balanceMapConfig.getBizDateProp(),
            valiBalanceProp = balanceMapConfig.getValiBalanceProp(),
            lstBalanceProp = balanceMapConfig.getLstBalanceProp();
        // 作为当前余额数据期初初始值
        BigDecimal lstBalance =
            lastBillBalance != null ? lastBillBalance.getBigDecimal(amountProp) : BigDecimal.ZERO;
        // 未取到上一次余额时，有效余额取上一次余额金额
        BigDecimal lstValidBalance = lastBillBalance != null
            ? lastBillBalance.getBigDecimal(valiBalanceProp) : lstBalance;
        // With freeze calculation on, the opening freeze is the stored freeze balance; otherwise
        // it is derived as amount minus valid balance, the same way updateDayBillBalance does it.
        BigDecimal lstFreezeBalance;
        if (balanceMapConfig.isCalcFreezeBalance()) {
            lstFreezeBalance = lastBillBalance != null
                ? lastBillBalance.getBigDecimal(balanceMapConfig.getFreezeBalanceProp())
                // 未取到上一次余额，冻结余额为零
                : BigDecimal.ZERO;

        } else {
            lstFreezeBalance = lstBalance.subtract(lstValidBalance);
        }
        Date beginDate = balanceInfo.getBeginDate(), endDate = balanceInfo.getEndDate();
        TreeMap<Date, DynamicObject> balanceObjMap = new TreeMap<>();
        Date lastBizDate = null;
        // The seed is put at its own date and removed again before returning, so the entry at the
        // seed's date never appears in the returned list.
        if (lastBillBalance != null) {
            lastBizDate = lastBillBalance.getDate(balBizDateProp);
            balanceObjMap.put(lastBizDate, lastBillBalance);
        }
        int size = billBalanceObjs.size();
        for (int i = 0; i < size; i++) {
            DynamicObject billBalanceObj = billBalanceObjs.get(i);
            Date bizDate = billBalanceObj.getDate(balBizDateProp);
            // Before the first row, the dates from the bill's begin date up to the first biz date
            // are filled with the opening balance and freeze. If a filled entry falls on the row's
            // own date, the row's put below replaces it.
            if (i == 0 && beginDate != null && beginDate.before(bizDate)) {
                addBillBalanceByDate(dimConfig, beginDate, bizDate, lstBalance, lstFreezeBalance, balanceObjMap,
                    billBalanceObj);
            }

            // 本期发生额
            BigDecimal creditAmount = billBalanceObj.getBigDecimal(balCreditAmountProp);
            BigDecimal debitAmount = billBalanceObj.getBigDecimal(balDebitAmountProp);
            // 更新期初余额和期末余额
            billBalanceObj.set(lstBalanceProp, lstBalance);
            billBalanceObj.set(amountProp, lstBalance.add(creditAmount).subtract(debitAmount));

            // 补充与上一条余额之间缺失日期的余额
            if (i > 0) {
                DynamicObject lstBillBalance = billBalanceObjs.get(i - 1);
                lstBalance = lstBillBalance.getBigDecimal(amountProp);
                Date lstBizDate = DateUtils.getNextDay(lstBillBalance.getDate(balBizDateProp), 1);
                addBillBalanceByDate(dimConfig, lstBizDate, bizDate, lstBalance, lstFreezeBalance, balanceObjMap,
                    billBalanceObj);
            }

            // 更新冻结金额和有效金额
            lstBalance = billBalanceObj.getBigDecimal(amountProp);
            lstFreezeBalance =
                updateFreezeBalance(lstBalance, lstFreezeBalance, billBalanceObj, balanceMapConfig);
            // A row is kept only when credit, debit, freeze or amount is non-empty according to
            // EmptyUtil. A dropped row has still advanced the running values.
            if (EmptyUtil.isNoEmpty(creditAmount) || EmptyUtil.isNoEmpty(debitAmount)
                || EmptyUtil.isNoEmpty(lstFreezeBalance) || EmptyUtil.isNoEmpty(lstBalance)) {
                balanceObjMap.put(bizDate, billBalanceObj);
            }
        }
        // Relies on there being at least one row, which holds because each bill's group came from
        // at least one amount row. The trailing fill starts the day after the last row and is
        // bounded by the day after endDate, using the freeze left by the last row.
        DynamicObject lastBalanceObj = billBalanceObjs.get(billBalanceObjs.size() - 1);
        lstBalance = lastBalanceObj.getBigDecimal(amountProp);
        Date lstBizDate = DateUtils.getNextDay(lastBalanceObj.getDate(balBizDateProp), 1);
        // 补充到endDate的余额数据，保证日期连续
        Date nextDay = DateUtils.getNextDay(endDate, 1);
        addBillBalanceByDate(dimConfig, lstBizDate, nextDay, lstBalance, lstFreezeBalance, balanceObjMap,
            lastBalanceObj);

        if (lastBizDate != null) {
            balanceObjMap.remove(lastBizDate);
        }
        return new ArrayList<>(balanceObjMap.values());
    }

    /**
     * 根据参数配置的属性，更新冻结余额和有效余额数据，并获取最新冻结余额数据
     */
    private BigDecimal updateFreezeBalance(BigDecimal lstBalance, BigDecimal lstFreezeBalance,
        DynamicObject billBalanceObj, BalanceMapConfig balanceMapConfig) {
        // The row's freeze value is read as this row's change, not as a total, because
        // getBillBalances stores freeze credit minus freeze debit there. The change is added to
        // the running freeze, and the row is overwritten with the cumulative value. A running
        // freeze of 20 and a row value of 5 leave the row at freeze 25 and valid balance amount
        // minus 25. Without the property, the running freeze passes through unchanged.
        if (billBalanceObj.containsProperty(balanceMapConfig.getFreezeBalanceProp())) {
            // 累计冻结余额
            BigDecimal freezeBalance = billBalanceObj.getBigDecimal(balanceMapConfig.getFreezeBalanceProp());
            if (freezeBalance != null && freezeBalance.compareTo(BigDecimal.ZERO) != 0) {
                lstFreezeBalance = lstFreezeBalance.add(freezeBalance);
            }
            billBalanceObj.set(balanceMapConfig.getFreezeBalanceProp(), lstFreezeBalance);
            BigDecimal validBalance = lstBalance.subtract(lstFreezeBalance);
            billBalanceObj.set(balanceMapConfig.getValiBalanceProp(), getValidBalance(validBalance, lstFreezeBalance));
        } else {
            // 没有冻结余额属性时，有效余额即余额
            billBalanceObj.set(balanceMapConfig.getValiBalanceProp(), lstBalance);
        }
        return lstFreezeBalance;
    }

    /**
     * The valid balance is forced to zero once the freeze reaches
     * BillDimDataService.CHECK_FREEZE_AMOUNT or more; below that threshold, amount minus freeze is
     * kept.
     */
    private BigDecimal getValidBalance(BigDecimal validBalance, BigDecimal freezeBalance) {
        return freezeBalance.compareTo(BillDimDataService.CHECK_FREEZE_AMOUNT) >= 0
            ? BigDecimal.ZERO : validBalance;
    }

    private Map<Long, DynamicObject> getLastDateBillBalance(BillDimBalanceConfig dimConfig, Set<Long> billIds,
        Date beginDate) {
        // Builds a detached balance object per bill from the rows of queryMaxDateBillBalance. Only
        // the first row seen for each bill is kept, so the data set's order decides which row
        // wins. An empty or null result returns an empty map, and the data set is closed in
        // finally.
        BalanceMapConfig billBalConfig = dimConfig.getBillBalConfig();
        Map<Long, DynamicObject> billBalMap = new HashMap<>(INIT_SIZE);
        DataSet dataSet = dataDaoService.queryMaxDateBillBalance(dimConfig, new HashSet<>(billIds), beginDate);
        if (dataSet == null || dataSet.isEmpty()) {
            return billBalMap;
        }
        boolean calcFreezeBalance = billBalConfig.isCalcFreezeBalance();
        try {
            String billIdProp = billBalConfig.getBillIdProp();
            for (Row firstRow : dataSet) {
                Long billId = firstRow.getLong(billIdProp);
                if (billBalMap.containsKey(billId)) {
                    continue;
                }
                DynamicObject balanceObj = TmcDataServiceHelper.newDynamicObject(dimConfig.getBillBalEntity());
                balanceObj.set(billBalConfig.getBillIdProp(), billId);
                balanceObj.set(billBalConfig.getOrgProp(), firstRow.getLong(billBalConfig.getOrgProp()));
                balanceObj.set(billBalConfig.getCurrencyProp(), firstRow.getLong(billBalConfig.getCurrencyProp()));
                balanceObj.set(billBalConfig.getBizDateProp(), firstRow.getDate(billBalConfig.getBizDateProp()));
                balanceObj.set(billBalConfig.getAmountProp(), firstRow.getBigDecimal(billBalConfig.getAmountProp()));
                // 有效余额和冻结余额必须设置，方便后续添加缺失余额日期计算
                balanceObj.set(billBalConfig.getValiBalanceProp(),
                    firstRow.getBigDecimal(billBalConfig.getValiBalanceProp()));
                if (calcFreezeBalance) {
                    balanceObj.set(billBalConfig.getFreezeBalanceProp(),
                        firstRow.getBigDecimal(billBalConfig.getFreezeBalanceProp()));
                }
                billBalMap.put(billId, balanceObj);
            }
        } finally {
            close(dataSet);
        }
        return billBalMap;
    }

    /**
     * 按生成周期补充日期区间内的余额数据
     */
    private void addBillBalanceByDate(BillDimBalanceConfig dimConfig, Date beginDate, Date endDate,
        BigDecimal lstBalance, BigDecimal lstFreezeBalance,
        TreeMap<Date, DynamicObject> balanceObjMap, DynamicObject billBalanceObj) {
        // Creates one balance object for each date key that getBizDatesByCreateCycle returns for
        // the range and cycle, using the template's entity type. Dimension properties are copied
        // from the template's key-named property into the value-named property, followed by bill,
        // org and currency. A filled date carries the running amount as both opening and closing
        // amount with zero debit and credit, so it never changes the balance.
        String entityName = billBalanceObj.getDataEntityType().getName();
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
        CreateBalCycleEnum createBalCycleEnum = CreateBalCycleEnum.getEnum(dimConfig.getCreateBalCycle());
        TreeMap<Date, Date> bizDateMap = BillDimBalanceHelper.getBizDatesByCreateCycle(beginDate, endDate,
            createBalCycleEnum);
        for (Date bizDate : bizDateMap.keySet()) {
            DynamicObject addBalanceObj = TmcDataServiceHelper.newDynamicObject(entityName);
            for (Map.Entry<String, String> entry : balanceMapConfig.getDimenProps().entrySet()) {
                addBalanceObj.set(entry.getValue(), billBalanceObj.get(entry.getKey()));
            }
            addBalanceObj.set(balanceMapConfig.getBillIdProp(),
                billBalanceObj.get(balanceMapConfig.getBillIdProp()));
            addBalanceObj.set(balanceMapConfig.getOrgProp(), billBalanceObj.get(balanceMapConfig.getOrgProp()));
            addBalanceObj.set(balanceMapConfig.getCurrencyProp(), billBalanceObj.get(balanceMapConfig.getCurrencyProp()));
            addBalanceObj.set(balanceMapConfig.getBizDateProp(), bizDate);
            addBalanceObj.set(balanceMapConfig.getLstBalanceProp(), lstBalance);
            addBalanceObj.set(balanceMapConfig.getAmountProp(), lstBalance);
            // 有效余额和冻结余额必须设置，方便后续添加缺失余额日期计算
            BigDecimal validBalance = getValidBalance(lstBalance.subtract(lstFreezeBalance), lstFreezeBalance);
            addBalanceObj.set(balanceMapConfig.getValiBalanceProp(), validBalance);
            addBalanceObj.set(balanceMapConfig.getDebitAmountProp(), BigDecimal.ZERO);
            addBalanceObj.set(balanceMapConfig.getCreditAmountProp(), BigDecimal.ZERO);
            String freezeBalanceProp = balanceMapConfig.getFreezeBalanceProp();
            if (addBalanceObj.containsProperty(freezeBalanceProp)) {
                addBalanceObj.set(freezeBalanceProp, lstFreezeBalance);
            }
            // For inner-account balances the keycol is generated from the filled object, just as
            // getBillBalances does for rows built from amounts.
            if (dimConfig.isInnerAccountBalance()
                && addBalanceObj.containsProperty("keycol")) {
                addBalanceObj.set("keycol", BillDimBalanceHelper.genKeyCol(addBalanceObj,
                    balanceMapConfig));
            }
            // 余额、有效余额及冻结余额均为零时，不生成余额数据
            if (!EmptyUtil.isNoEmpty(lstBalance) && !EmptyUtil.isNoEmpty(validBalance)
                && !EmptyUtil.isNoEmpty(lstFreezeBalance)) {
                continue;
            }
            balanceObjMap.put(bizDate, addBalanceObj);
        }
    }

    private List<DynamicObject> getBillBalances(String billBalEntity, String[] fieldNames, List<Row> billBalRows,
        BillDimBalanceConfig dimConfig) {
        // Copies every result column that the balance entity also has into a new object,
        // truncating the biz date to the day so that keys and gap fills line up by day. The
        // freezecreditamount and freezedebitamount columns are never copied; their difference
        // becomes the row's freeze change, so 30 and 10 give 20.
        List<DynamicObject> billBalances = new ArrayList<>(INIT_SIZE);
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
        String bizDateProp = balanceMapConfig.getBizDateProp();
        for (Row row : billBalRows) {
            DynamicObject balanceObj = TmcDataServiceHelper.newDynamicObject(billBalEntity);
            BigDecimal freezeCredit = BigDecimal.ZERO, freezeDebit = BigDecimal.ZERO;
            for (String fieldName : fieldNames) {
                switch (fieldName) {
                    case "freezecreditamount":
                        freezeCredit = row.getBigDecimal(fieldName);
                        break;
                    case "freezedebitamount":
                        freezeDebit = row.getBigDecimal(fieldName);
                        break;
                    default:
                        if (balanceObj.containsProperty(fieldName)) {
                            if (fieldName.equals(bizDateProp)) {
                                balanceObj.set(fieldName, DateUtils.truncateDate(row.getDate(fieldName)));
                            } else {
                                balanceObj.set(fieldName, row.get(fieldName));
                            }
                        }
                }
            }
            if (balanceObj.containsProperty(balanceMapConfig.getFreezeBalanceProp())) {
                // Set only when the entity has the freeze property; updateFreezeBalance later
                // turns this change into a running total.
                balanceObj.set(balanceMapConfig.getFreezeBalanceProp(), freezeCredit.subtract(freezeDebit));
            }
            if (dimConfig.isInnerAccountBalance()
                && balanceObj.containsProperty("keycol")) {
                balanceObj.set("keycol", BillDimBalanceHelper.genKeyCol(balanceObj,
                    balanceMapConfig));
            }
            billBalances.add(balanceObj);
        }
        return billBalances;
    }

    /**
     * 根据单据维度余额信息配置及日期范围，删除单据余额信息
     */
    public void deleteBillBalanceByBillDimConfig(List<Long> configIds, Set<Object> billIds,
        Date beginDate, Date endDate) {
        // Deletes stored balances for the given bills with a biz date up to the end date, or up to
        // today when it is null, and from the begin date when one is set. A configuration is
        // skipped when no bill ids are given. Any failure is logged and rethrown, which ends the
        // loop over the remaining configurations.
        List<DynamicObject> dimConfigObjs = dataDaoService.queryBillDimConfig(configIds);
        if (dimConfigObjs.isEmpty()) {
            return;
        }
        if (endDate == null) {
            endDate = DateUtils.getCurrentDate();
        }
        for (DynamicObject dimConfigObj : dimConfigObjs) {
            BillDimBalanceConfig dimConfig = BillDimBalanceHelper.getBillDimBalanceConfig(dimConfigObj);
            if (EmptyUtil.isEmpty(billIds)) {
                continue;
            }
            // The parameter object is built only for the log messages; the delete filter below is
            // assembled directly from the arguments.
            BillDimBalanceParam param = BillDimBalanceParam.build(beginDate, endDate, dimConfig)
                .setBillIds(billIds);
            logger.info("start deleteBillBalance: {}", SerializationUtils.toJsonString(param));
            try {
                BalanceMapConfig billBalConfig = dimConfig.getBillBalConfig();
                QFilter qFilter = new QFilter(billBalConfig.getBizDateProp(), "<=", endDate);
                if (beginDate != null) {
                    qFilter.and(billBalConfig.getBizDateProp(), ">=", beginDate);
                }
                if (EmptyUtil.isNoEmpty(billIds)) {
                    qFilter.and(billBalConfig.getBillIdProp(), "in", billIds);
                }
                // Deletes through DeleteServiceHelper with the filter array and logs the count it
                // returns.
                int count = DeleteServiceHelper.delete(dimConfig.getBillBalEntity(), qFilter.toArray());
                logger.info("deleteBillBalance count: {}", count);
            } catch (Exception e) {
                logger.error(String.format("deleteBillBalance error, param: %s",
                    SerializationUtils.toJsonString(param)), e);
                throw e;
            }
        }
    }
}
