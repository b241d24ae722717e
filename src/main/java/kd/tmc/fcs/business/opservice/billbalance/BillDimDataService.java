/*
 * Builds the bill-dimension data sets that balances are computed from. getBillData loads the bills
 * named by a BillDimBalanceConfig, and getBillAmount then takes that bill set through three steps.
 * It gathers debit and credit amounts, from both ordinary and initial amount entries, within the
 * begin and last end dates. It adds freeze and thaw amounts as separate freeze columns, then sums
 * everything per bill id and business date. Last, it joins the sums back to the bill columns. All
 * queries go through the injected BillDimDataDAOService, and column names come from the config's
 * BalanceMapConfig, so the unions and joins only line up when every step uses those same names.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.bean.EntityPropInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.business.opservice.billbalance.config.AmountMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BalanceMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.FreezeMapConfig;
import kd.tmc.fcs.common.enums.BillFrozenTypeEnum;
import kd.tmc.fcs.common.enums.LoanSignEnum;

public class BillDimDataService {
	/**
	 * Used as the freeze or thaw amount for whole-account freeze and thaw rows in the freeze case
	 * expressions.
	 */
	public static final String MAX_FREEZE_AMOUNT = "999999999999.99";
    public static final BigDecimal CHECK_FREEZE_AMOUNT = new BigDecimal(MAX_FREEZE_AMOUNT);
    
	private BillDimDataDAOService operateService = null;
	
	public BillDimDataService(BillDimDataDAOService operateService) {
		this.operateService = operateService;
	}
	
	/**
     * 获取单据维度数据
     */
	public DataSet getBillData(BillDimBalanceParam param) {
		BillDimBalanceConfig dimConfig = param.getDimConfig();
		Date beginDate = param.getBeginDate();
		
		String billEntity = dimConfig.getBillEntity();
		EntityPropInfo dimenProp = this.getSelectProps(dimConfig);
		QFilter condition = dimConfig.getCondition();
        // Works on a copy so the bill-id and date filters added below are not appended to the
        // configured condition itself.
        QFilter qFilter = null;
        if (condition != null) {
            qFilter = condition.copy();
        } else {
        	// An always-true filter gives the and() calls below something to extend when no
        	// condition is configured.
        	qFilter = new QFilter("1", "=", 1);
        }
        if (EmptyUtil.isNoEmpty(param.getBillIds())) {
            qFilter.and(dimConfig.getBillIdProp(), "in", param.getBillIds());
        }
        String endDateProp = dimConfig.getEndDateProp();
        // Keeps bills with no end date or one ending on or after the begin date, so bills that
        // ended before the period are left out.
        if (EmptyUtil.isNoEmpty(endDateProp) && beginDate != null) {
            QFilter filter = QFilter.isNull(endDateProp);
            filter.or(endDateProp, ">=", beginDate);
            qFilter.and(filter);
        }
        return operateService.queryBillDataSet(billEntity, dimenProp.getQueryProps(), qFilter);
	}
	
	/**
	 * 获取单据金额数据
	 */
	public DataSet getBillAmount(BillDimBalanceParam param, DataSet dsBill) {
		// Nothing to price when no bills were found, so the input comes back unchanged, null
		// included.
		if (dsBill == null || dsBill.isEmpty()) {
			return dsBill;
		}
		BillDimBalanceConfig dimConfig = param.getDimConfig();
		Date beginDate = param.getBeginDate();
		Date endDate = param.getLastTimeEndDate();
		EntityPropInfo dimenProp = this.getSelectProps(dimConfig);
		BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
		// Changes the shared balance config in place, so later readers of this config see the end
		// date prop too.
		if (dimConfig.isInnerAccountBalance() && dimConfig.containProp("enddate")) {
			balanceMapConfig.setEndDateProp("enddate");
		}
		String balBillIdProp = balanceMapConfig.getBillIdProp();
		String balBizDateProp = balanceMapConfig.getBizDateProp();
		// A mutable list, because getFreezeBillAmount appends the two freeze columns so that the
		// grouping below sums them as well.
		List<String> amountProps = new ArrayList<>(Arrays.asList(
				balanceMapConfig.getDebitAmountProp(),
				balanceMapConfig.getCreditAmountProp()));
		DataSet dsBillAmount = this.getAmountDataSet(dsBill, dimConfig.getAmountEntry(),
				balanceMapConfig, beginDate, endDate, Boolean.FALSE);
		DataSet dsInitData = this.getAmountDataSet(dsBill, dimConfig.getInitAmountEntry(),
				balanceMapConfig, beginDate, endDate, Boolean.TRUE);
		if (dsInitData != null) {
			// Ordinary and initial amounts share the same four columns, so a union is enough;
			// either side may be null when its entry list is empty.
			dsBillAmount = dsBillAmount != null ? dsBillAmount.union(dsInitData) : dsInitData;
		}
		//获取冻结
		DataSet dsFreeze = this.getFreezeAmountDataSet(dsBill, dimConfig.getFreezeEntry(),
				balanceMapConfig, beginDate, endDate);
		if (dsFreeze != null && !dsFreeze.isEmpty()) {
			// 获取冻结金额
			dsBillAmount = getFreezeBillAmount(amountProps, dsBillAmount, dsFreeze);
		}
		// When no amounts were found, every bill still gets a zero row dated at the begin date
		// instead of dropping out.
		if (dsBillAmount == null || dsBillAmount.isEmpty()) {
			return getEmptyBillDataSet(dsBill, balBizDateProp, beginDate, amountProps);
		}
		// Several rows for one bill on one date collapse into one, each amount column summed; for
		// example debit rows of 100 and 50 on the same date give 150.
		GroupbyDataSet dsGroupBillAmount = dsBillAmount.groupBy(new String[] { balBillIdProp, balBizDateProp });
		for (String amountProp : amountProps) {
			dsGroupBillAmount = dsGroupBillAmount.sum(amountProp);
		}
		dsBillAmount = dsGroupBillAmount.finish();
		Set<String> props = dimenProp.getProps()
		   .stream().map(EntityPropInfo::getName)
		   .collect(Collectors.toSet());
		// The bill id already comes from the amount side of the join, so it is left out of the
		// bill columns to avoid selecting it twice.
		props.remove(balBillIdProp);
		List<String> selectProps = new ArrayList<>(Arrays.asList(balBillIdProp, balBizDateProp));
		selectProps.addAll(amountProps);
		// An inner join, so amount rows whose bill id is not in dsBill are dropped.
		dsBillAmount = dsBillAmount.join(dsBill)
		    .on(balBillIdProp, balBillIdProp)
		    // 金额列在前，单据维度列在后
		    .select(selectProps.toArray(new String[0]), props.toArray(new String[0])).finish();
		
		return dsBillAmount;
	}
	
	/**
	 * Pads the amount rows with zero freeze columns so they match the freeze set column for column
	 * before the union: bill id, date, debit, credit, freeze debit, freeze credit.
	 */
	private DataSet getFreezeBillAmount(List<String> amountProps, DataSet dsBillAmount, DataSet dsFreeze) {
		if (dsBillAmount != null) {
			dsBillAmount = dsBillAmount.addField("0", "freezedebitamount");
			dsBillAmount = dsBillAmount.addField("0", "freezecreditamount");
			dsBillAmount = dsBillAmount.union(dsFreeze);
		} else {
			dsBillAmount = dsFreeze;
		}
		amountProps.add("freezedebitamount");
		amountProps.add("freezecreditamount");
		return dsBillAmount;
	}
	
	/**
	 * Used only when no amount rows exist; missing amount columns are added as zero and the
	 * business date is set to the begin date, or to the current date when no begin date is given.
	 */
	private DataSet getEmptyBillDataSet(DataSet dsBill, String balBizDateProp, Date beginDate, List<String> amountProps) { 
	    // 单据未找到金额，直接补上空维度的单据数据（余额为0）
		Set<String> fieldSet = Arrays.stream(dsBill.getRowMeta().getFieldNames()).collect(Collectors.toSet());
		for (String amountProp : amountProps) {
			if(!fieldSet.contains(amountProp)){
				dsBill = dsBill.addField("0", amountProp);
			}
		}
		if (fieldSet.contains(balBizDateProp)){
			// 先删除业务日期列，后再添加该列
			dsBill = dsBill.removeFields(new String[] { balBizDateProp });
		}
		if (beginDate == null) {
			beginDate = DateUtils.getCurrentDate();
		}
		// The date goes in as a to_date expression over its yyyy-MM-dd text, so every row gets the
		// same date value.
		dsBill = dsBill.addField(String.format("to_date('%s', 'yyyy-MM-dd')", DateUtils.formatString(beginDate, "yyyy-MM-dd")), balBizDateProp);
		return dsBill;
	}
	
	/**
     * 获取查询字段
     */
    private EntityPropInfo getSelectProps(BillDimBalanceConfig dimConfig) {
    	BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
    	EntityPropInfo dimenProp = new EntityPropInfo();
    	dimenProp.addProp(dimConfig.getBillIdProp(), balanceMapConfig.getBillIdProp())
    		    .addProp(dimConfig.getOrgProp(), balanceMapConfig.getOrgProp())
    		    .addProp(dimConfig.getCurrencyProp(), balanceMapConfig.getCurrencyProp());
    	for (String prop : dimConfig.getDimenProps()) {
    		dimenProp.addProp(prop, prop);
    	}
    	if (EmptyUtil.isNoEmpty(dimConfig.getStartDateProp())) {
    		dimenProp.addProp(dimConfig.getStartDateProp(), "startdate");
    	}
    	if (EmptyUtil.isNoEmpty(dimConfig.getEndDateProp())) {
    		dimenProp.addProp(dimConfig.getEndDateProp(), "enddate");
    	}
    	// 单据维度数据来源字段
    	for (AmountMapConfig config : dimConfig.getAmountEntry()) {
    		if (EmptyUtil.isNoEmpty(config.getDestBillProp())) {
    			dimenProp.addProp(config.getDestBillProp(), config.getDestBillProp());
    		}
    	}
    	for (FreezeMapConfig config : dimConfig.getFreezeEntry()) {
    		if (EmptyUtil.isNoEmpty(config.getDestBillProp())) {
    			dimenProp.addProp(config.getDestBillProp(), config.getDestBillProp());
    		}
    	}
    	return dimenProp;
    }
    
    /**
     * 获取单据分录金额
     */
    private DataSet getAmountDataSet(DataSet dsBill, List<AmountMapConfig> amountEntry, BalanceMapConfig balanceMapConfig,
    		Date beginDate, Date endDate, boolean isInit) {
    	DataSet dsAmount = null;
    	String balBillIdProp = balanceMapConfig.getBillIdProp();
    	String balDebitAmountProp = balanceMapConfig.getDebitAmountProp();
    	String balCreditAmountProp = balanceMapConfig.getCreditAmountProp();
    	String balBizDateProp = balanceMapConfig.getBizDateProp();
    	// 使用单据数据集的副本
    	dsBill = dsBill.copy();
    	int size = amountEntry.size();
    	for (int i = 0; i < size; i++) {
    		AmountMapConfig amountInfo = amountEntry.get(i);
    		String billEntity = amountInfo.getBillEntity();
    		boolean isCredit = LoanSignEnum.isCredit(amountInfo.getLoanSign());
    		EntityPropInfo dimenProp = new EntityPropInfo();
    		// The entry's loan sign picks the column: a credit entry of 500 gives debit 0 and
    		// credit 500, any other sign gives debit 500 and credit 0.
    		String queryProps = dimenProp.addProp(amountInfo.getSrcBillProp(), balBillIdProp)
    				.addProp(amountInfo.getBizDateProp(), balBizDateProp)
    				// 按方向赋值到借贷金额
    				.addProp(isCredit ? "0" : amountInfo.getAmountProp(), balDebitAmountProp)
    				.addProp(isCredit ? amountInfo.getAmountProp() : "0", balCreditAmountProp)
    				.getQueryProps();
    		QFilter condition = amountInfo.getCondition();
    		if (condition == null) {
    			// Rows without a business date are always excluded, whether or not a condition is
    			// configured.
    			condition = QFilter.isNotNull(amountInfo.getBizDateProp());
    		} else {
    			condition = condition.copy().and(QFilter.isNotNull(amountInfo.getBizDateProp()));
    		}
    		// 业务日期不早于期初日期
    		if (beginDate != null) {
    			condition.and(amountInfo.getBizDateProp(), ">=", beginDate);
    		}
    		// 业务日期不晚于结束日期
    		if (endDate != null) {
    			condition.and(amountInfo.getBizDateProp(), "<=", endDate);
    		}
    		// 如果存在关联单据，则添加该字段查询
    		String destBillProp = amountInfo.getDestBillProp();
            if (EmptyUtil.isNoEmpty(destBillProp)) {
            	queryProps += "," + destBillProp;
            }
    		DataSet dataSet;
    		if (isInit) {
    			// 获取期初数据
    			dataSet = operateService.queryBillInitAmountDataSet(billEntity, queryProps, condition);
    		} else {
    			dataSet = operateService.queryBillAmountDataSet(billEntity, queryProps, condition);
    		}
    		// 根据关联单据来源关联单据数据，获取单据维度属性
            if (EmptyUtil.isNoEmpty(destBillProp)) {
                // Here the queried id is the related bill, so the row is re-keyed to the bill in
                // dsBill whose destination prop holds that id.
                dataSet = dataSet.join(dsBill.copy())
                	.on(balBillIdProp, destBillProp)
                	// 供分组聚合
                	.select(new String[] { balBizDateProp, balDebitAmountProp, balCreditAmountProp }, new String[] { balBillIdProp })
                	.finish();
            } else {
            	// 单据维度来自于当前单据本身
                dataSet = dsBill.copy().join(dataSet)
                	.on(balBillIdProp, balBillIdProp)
                	.select(new String[] { balBillIdProp }, new String[] { balBizDateProp, balDebitAmountProp, balCreditAmountProp })
                	.finish();
            }
            dsAmount = dsAmount == null ? dataSet : dsAmount.union(dataSet);
    	}
    	return dsAmount;
    }
    
    /**
     * 获取单据冻结信息
     */
    private DataSet getFreezeAmountDataSet(DataSet dsBill, List<FreezeMapConfig> freezeEntry, BalanceMapConfig balanceMapConfig,
    		Date beginDate, Date endDate) {
    	if(EmptyUtil.isEmpty(freezeEntry)) {
    		return null;
    	}
    	String balBillIdProp = balanceMapConfig.getBillIdProp();
    	String balAmountProp = balanceMapConfig.getAmountProp();
    	String balDebitAmountProp = balanceMapConfig.getDebitAmountProp();
    	String balCreditAmountProp = balanceMapConfig.getCreditAmountProp();
    	String balBizDateProp = balanceMapConfig.getBizDateProp();
    	DataSet dsFreeze = null;
    	int size = freezeEntry.size();
    	for (int i = 0; i < size; i++) {
    		FreezeMapConfig config = freezeEntry.get(i);
    		String billEntity = config.getBillEntity();
    		EntityPropInfo dimenProp = new EntityPropInfo();
    		String queryProps = dimenProp.addProp(config.getSrcBillProp(), balBillIdProp)
    				.addProp(config.getBizDateProp(), balBizDateProp)
    				.addProp(config.getAmountProp(), balAmountProp)
    				.addProp(config.getFreezeTypeProp(), "freezetype")
    				.getQueryProps();
    		QFilter condition = config.getCondition();
    		if (condition == null) {
    			// An always-true filter so the date bounds below have something to extend.
    			condition = new QFilter("1", "=", 1);
    		} else {
    			condition = condition.copy();
    		}
    		if (beginDate != null) {
    			condition.and(config.getBizDateProp(), ">=", beginDate);
    		}
    		if (endDate != null) {
    			condition.and(config.getBizDateProp(), "<=", endDate);
    		}
    		DataSet dataSet = operateService.queryBillFreezeDataSet(billEntity, queryProps, condition);
    		String destBillProp = config.getDestBillProp();
            // Without a destination prop the rows keep the queried id and are not joined to
            // dsBill.
            if (EmptyUtil.isNoEmpty(destBillProp)) {
                dataSet = dataSet.join(dsBill.copy())
                	.on(balBillIdProp, destBillProp)
                	.select(new String[] { balBizDateProp, balAmountProp, "freezetype" }, new String[] { balBillIdProp })
                	.finish();
            }
            dsFreeze = dsFreeze == null ? dataSet : dsFreeze.union(dataSet);
    	}
    	if (dsFreeze == null || dsFreeze.isEmpty()) {
            return dsFreeze;
        }
        // 按冻结类型将金额转为冻结贷方金额（冻结）和冻结借方金额（解冻），账户冻结/解冻取最大冻结金额
        dsFreeze = dsFreeze.addField("0", balDebitAmountProp);
        dsFreeze = dsFreeze.addField("0", balCreditAmountProp);
        // Amount freeze puts the row's amount into freezecreditamount, and account freeze puts
        // MAX_FREEZE_AMOUNT there; any other type gives 0.
        String creditAmount = String.format("case %1$s when '%2$s' then %3$s when '%4$s' then %5$s else 0 end", 
        		"freezetype", BillFrozenTypeEnum.AMOUNT_FROZEN.getValue(), balAmountProp, 
        		BillFrozenTypeEnum.ACCOUNT_FROZEN.getValue(), MAX_FREEZE_AMOUNT);
        dsFreeze = dsFreeze.addField(creditAmount, "freezecreditamount");
        // Amount thaw and account thaw fill freezedebitamount the same way, so a freeze of 100 and
        // a thaw of 40 on one date sum to credit 100 and debit 40.
        String debitAmount = String.format("case %1$s when '%2$s' then %3$s when '%4$s' then %5$s else 0 end", 
        		"freezetype", BillFrozenTypeEnum.AMOUNT_THAW.getValue(), balAmountProp, 
        		BillFrozenTypeEnum.ACCOUNT_THAW.getValue(), MAX_FREEZE_AMOUNT);
        dsFreeze = dsFreeze.addField(debitAmount, "freezedebitamount");
        dsFreeze = dsFreeze.removeFields(new String[] { balAmountProp });
        dsFreeze = dsFreeze.groupBy(new String[] { balBillIdProp, balBizDateProp })
           .sum(balDebitAmountProp)
           .sum(balCreditAmountProp)
           .sum("freezedebitamount")
           .sum("freezecreditamount")
           .finish();
        return dsFreeze;
    }
    
}
