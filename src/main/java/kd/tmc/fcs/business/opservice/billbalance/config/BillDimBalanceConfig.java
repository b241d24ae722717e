/*
 * Holds one bill-dimension balance setting: the bill entity and its optional filter, the balance
 * entity the results are written to, the bill fields for id, org, currency, start and end date,
 * the creation cycle and extra dimension fields, and the initial-amount, amount and freeze
 * entries. Setters return this, so the header can be filled in one chained expression; entries
 * and dimensions are appended one at a time and read back as live lists, empty until added to.
 * The balance-table field mapping is the one BalanceMapConfig made with this config. containProp
 * and isInnerAccountBalance answer from the balance entity's metadata.
 */
package kd.tmc.fcs.business.opservice.billbalance.config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * 单据维度余额配置
 */
public class BillDimBalanceConfig {

    /** 内部账户余额的余额键字段 */
    private static final String KEY_COL_PROP = "keycol";

    /** 单据实体 */
    private final String billEntity;
    /** 单据余额实体 */
    private final String billBalEntity;
    /** 单据过滤条件（可为空） */
    private final QFilter condition;
    /** 单据id字段 */
    private String billIdProp;
    /** 组织字段 */
    private String orgProp;
    /** 币种字段 */
    private String currencyProp;
    /** 开始日期字段（可选） */
    private String startDateProp;
    /** 结束日期字段（可选） */
    private String endDateProp;
    /** 余额生成周期 */
    private String createBalCycle;

    /** 单据维度字段 */
    private final List<String> dimenProps = new ArrayList<>(8);
    /** 期初金额配置 */
    private final List<AmountMapConfig> initAmountEntry = new ArrayList<>(8);
    /** 金额配置 */
    private final List<AmountMapConfig> amountEntry = new ArrayList<>(8);
    /** 冻结配置 */
    private final List<FreezeMapConfig> freezeEntry = new ArrayList<>(8);
    /** 余额表字段配置 */
    private final BalanceMapConfig billBalConfig = new BalanceMapConfig();

    private BillDimBalanceConfig(String billEntity, String billBalEntity, QFilter condition) {
        this.billEntity = billEntity;
        this.billBalEntity = billBalEntity;
        this.condition = condition;
    }

    public static BillDimBalanceConfig build(String billEntity, String billBalEntity, QFilter condition) {
        return new BillDimBalanceConfig(billEntity, billBalEntity, condition);
    }

    /**
     * Answers from the balance entity's metadata.
     */
    public boolean containProp(String prop) {
        return EntityMetadataCache.getDataEntityType(billBalEntity).containsProperty(prop);
    }

    /**
     * An inner-account balance entity is the one that carries the hashed key field.
     */
    public boolean isInnerAccountBalance() {
        return containProp(KEY_COL_PROP);
    }

    public void addDimenProp(String dimenProp) {
        dimenProps.add(dimenProp);
    }

    public void addInitAmountEntry(AmountMapConfig amountMapConfig) {
        initAmountEntry.add(amountMapConfig);
    }

    public void addAmountEntry(AmountMapConfig amountMapConfig) {
        amountEntry.add(amountMapConfig);
    }

    public void addFreezeAmountEntry(FreezeMapConfig freezeMapConfig) {
        freezeEntry.add(freezeMapConfig);
    }

    public String getBillEntity() {
        return billEntity;
    }

    public String getBillBalEntity() {
        return billBalEntity;
    }

    /**
     * Returns the filter itself, not a copy.
     */
    public QFilter getCondition() {
        return condition;
    }

    public String getBillIdProp() {
        return billIdProp;
    }

    public BillDimBalanceConfig setBillIdProp(String billIdProp) {
        this.billIdProp = billIdProp;
        return this;
    }

    public String getOrgProp() {
        return orgProp;
    }

    public BillDimBalanceConfig setOrgProp(String orgProp) {
        this.orgProp = orgProp;
        return this;
    }

    public String getCurrencyProp() {
        return currencyProp;
    }

    public BillDimBalanceConfig setCurrencyProp(String currencyProp) {
        this.currencyProp = currencyProp;
        return this;
    }

    public String getStartDateProp() {
        return startDateProp;
    }

    public BillDimBalanceConfig setStartDateProp(String startDateProp) {
        this.startDateProp = startDateProp;
        return this;
    }

    public String getEndDateProp() {
        return endDateProp;
    }

    public BillDimBalanceConfig setEndDateProp(String endDateProp) {
        this.endDateProp = endDateProp;
        return this;
    }

    public String getCreateBalCycle() {
        return createBalCycle;
    }

    public BillDimBalanceConfig setCreateBalCycle(String createBalCycle) {
        this.createBalCycle = createBalCycle;
        return this;
    }

    public List<String> getDimenProps() {
        return dimenProps;
    }

    public List<AmountMapConfig> getInitAmountEntry() {
        return initAmountEntry;
    }

    public List<AmountMapConfig> getAmountEntry() {
        return amountEntry;
    }

    public List<FreezeMapConfig> getFreezeEntry() {
        return freezeEntry;
    }

    public BalanceMapConfig getBillBalConfig() {
        return billBalConfig;
    }
}
