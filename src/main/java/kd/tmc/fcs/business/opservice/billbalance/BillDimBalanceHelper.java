/*
 * Turns a bill-dimension setting record into a BillDimBalanceConfig and supplies the key and date
 * helpers used when balances are built. getBillDimBalanceConfig reads the header fields, the
 * comma-wrapped dimension list and three entry tables (initial amounts, amounts, freezes). It
 * rebuilds each row's saved filter JSON through getFilterGridFilter, then fills the balance-table
 * column mapping through getBillBalConfig. genKeyCol hashes a balance row's bill id, business
 * date, org and currency into one key string. getBizDatesByCreateCycle lists the period start
 * dates between two dates for a daily, weekly or monthly cycle, and all members are static and
 * keep no state.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.sql.Timestamp;
import java.util.Date;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDigestHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.business.opservice.billbalance.config.AmountMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BalanceMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.FreezeMapConfig;
import kd.tmc.fcs.common.enums.BillBalanceMapEnum;
import kd.tmc.fcs.common.enums.CreateBalCycleEnum;

/**
 * 单据维度余额Helper类
 */
public class BillDimBalanceHelper {

    /**
     * Four name:value pairs, each followed by a comma, filled by genKeyCol in bill id, business
     * date, org, currency order; editing this pattern or that order changes every key produced, so
     * keys made before and after the change will not match.
     */
    private static final String KEY_COL = "%s:%s,%s:%s,%s:%s,%s:%s,";

    /**
     * A fixed far-future day, built once when the class loads.
     */
    public static final Date MAX_ENDDATE = DateUtils.getAppointDay(9999, 12, 31);

    /**
     * 根据单据余额维度生成余额维度配置
     * @param billDim 单据余额维度
     * @return 余额维度配置
     */
    public static BillDimBalanceConfig getBillDimBalanceConfig(DynamicObject billDim) {
        String billEntity       = billDim.getString("billentity.number");
        // A blank billfilter_tag yields a null filter, and that null is handed to the config as it
        // is.
        QFilter billFilter      = getFilterGridFilter(billDim.getString("billfilter_tag"), billEntity);
        BillDimBalanceConfig dimConfig = BillDimBalanceConfig.build(
                billEntity, billDim.getString("billbalentity.number"), billFilter);
        // Each setter returns the config, so one chain fills the whole header mapping.
        dimConfig.setBillIdProp(billDim.getString("billidprop"))
                .setOrgProp(billDim.getString("orgprop"))
                .setCurrencyProp(billDim.getString("currencyprop"))
                .setStartDateProp(billDim.getString("startdateprop"))
                .setEndDateProp(billDim.getString("enddateprop"))
                .setCreateBalCycle(billDim.getString("createbalcycle"));

        String dimenProps = billDim.getString("dimenprops");
        // dimenProps is stored wrapped in commas, e.g. ",a,b,": cutting the first and last
        // characters gives "a,b", which splits into a and b; ",," or an empty value means no extra
        // dimensions.
        if (EmptyUtil.isNoEmpty(dimenProps) && !dimenProps.equals(",,")) {
            String[] split = dimenProps.substring(1, dimenProps.length() - 1).split(",");
            for (String p : split) {
                dimConfig.addDimenProp(p);
            }
        }

        // Initial-amount, amount and freeze rows are read the same way: the entity number comes
        // from the row's referenced bill entity, an optional filter is built against that entity,
        // then the row's property names are copied; freeze rows carry a freeze-type property where
        // the others carry a loan sign.
        DynamicObjectCollection initAmountEntry = billDim.getDynamicObjectCollection("initamountentry");
        for (DynamicObject entry : initAmountEntry) {
            String entityNumber   = entry.getDynamicObject("ie_billentity").getString("number");
            QFilter filter        = getFilterGridFilter(entry.getString("ie_filter_tag"), entityNumber);
            AmountMapConfig amountMapConfig = AmountMapConfig.build(entityNumber,
                    entry.getString("ie_srcbillprop"), entry.getString("ie_bizdateprop"),
                    entry.getString("ie_amountprop"), entry.getString("ie_loansign"), filter)
                    .setDestBillProp(entry.getString("ie_destbillprop"));
            dimConfig.addInitAmountEntry(amountMapConfig);
        }

        DynamicObjectCollection amountEntry = billDim.getDynamicObjectCollection("amountentry");
        for (DynamicObject entry : amountEntry) {
            String entityNumber   = entry.getDynamicObject("ae_billentity").getString("number");
            QFilter filter        = getFilterGridFilter(entry.getString("ae_filter_tag"), entityNumber);
            AmountMapConfig amountMapConfig = AmountMapConfig.build(entityNumber,
                    entry.getString("ae_srcbillprop"), entry.getString("ae_bizdateprop"),
                    entry.getString("ae_amountprop"), entry.getString("ae_loansign"), filter)
                    .setDestBillProp(entry.getString("ae_destbillprop"));
            dimConfig.addAmountEntry(amountMapConfig);
        }

        DynamicObjectCollection freezeEntry = billDim.getDynamicObjectCollection("freezeentry");
        for (DynamicObject entry : freezeEntry) {
            String entityNumber   = entry.getDynamicObject("fe_billentity").getString("number");
            QFilter filter        = getFilterGridFilter(entry.getString("fe_filter_tag"), entityNumber);
            FreezeMapConfig freezeMapConfig = FreezeMapConfig.build(entityNumber,
                    entry.getString("fe_srcbillprop"), entry.getString("fe_bizdateprop"),
                    entry.getString("fe_amountprop"), entry.getString("fe_freezetypeprop"), filter)
                    .setDestBillProp(entry.getString("fe_destbillprop"));
            dimConfig.addFreezeAmountEntry(freezeMapConfig);
        }

        // 获取余额配置信息
        getBillBalConfig(billDim, dimConfig.getBillBalConfig());
        return dimConfig;
    }

    /**
     * 获取余额表维度配置
     * @param billDim        单据维度
     * @param balanceMapConfig 余额维度配置
     */
    private static void getBillBalConfig(DynamicObject billDim, BalanceMapConfig balanceMapConfig) {
        DynamicObjectCollection billBalEntry = billDim.getDynamicObjectCollection("billbalentry");
        for (DynamicObject entry : billBalEntry) {
            String balProp    = entry.getString("be_balprop");
            String balSelProp = entry.getString("be_balselprop");
            // Rows whose be_balprop matches a BillBalanceMapEnum value fill a fixed slot; a later
            // row for the same value overwrites an earlier one.
            BillBalanceMapEnum propEnum = BillBalanceMapEnum.getEnum(balProp);
            if (propEnum != null) {
                switch (propEnum) {
                    case ID:
                        balanceMapConfig.setBillIdProp(balSelProp);
                        break;
                    case ORG:
                        balanceMapConfig.setOrgProp(balSelProp);
                        break;
                    case CURRENCY:
                        balanceMapConfig.setCurrencyProp(balSelProp);
                        break;
                    case BIZDATE:
                        balanceMapConfig.setBizDateProp(balSelProp);
                        break;
                    case ENDDATE:
                        balanceMapConfig.setEndDateProp(balSelProp);
                        break;
                    case AMOUNT:
                        balanceMapConfig.setAmountProp(balSelProp);
                        break;
                    case DEBITAMOUNT:
                        balanceMapConfig.setDebitAmountProp(balSelProp);
                        break;
                    case CREDITAMOUNT:
                        balanceMapConfig.setCreditAmountProp(balSelProp);
                        break;
                    case VALIBALANCE:
                        balanceMapConfig.setValiBalanceProp(balSelProp);
                        break;
                    case LSTBALANCE:
                        balanceMapConfig.setLstBalanceProp(balSelProp);
                        break;
                    case FREEZEBALANCE:
                        balanceMapConfig.setFreezeBalanceProp(balSelProp);
                        break;
                }
            } else {
                // Any other be_balprop is kept as an extra dimension, mapping the balance column
                // to its selected source property.
                balanceMapConfig.addDimenProp(balProp, balSelProp);
            }
        }
    }

    /**
     * 获取过滤条件
     * @param filterTag  过滤条件字符串
     * @param entityName 实体
     * @return 过滤条件
     */
    public static QFilter getFilterGridFilter(String filterTag, String entityName){
        // No saved filter means no restriction, and callers receive null rather than an empty
        // QFilter.
        if (EmptyUtil.isEmpty(filterTag)){
            return null;
        }
        // The tag holds a FilterCondition as JSON; it is rebuilt against the named entity's
        // metadata to produce the QFilter.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), filterCondition, true);
        fb.buildFilter(true);
        return fb.getQFilter();
    }

    /**
     * 根据余额键生成键值
     * @param balanceObj       余额
     * @param balanceMapConfig 余额维度配置
     * @return 键值
     */
    public static String genKeyCol(DynamicObject balanceObj, BalanceMapConfig balanceMapConfig) {
        Date bizDate = balanceObj.getDate(balanceMapConfig.getBizDateProp());
        // Rows without a business date all get the same single-space key instead of a hash.
        if (bizDate == null) {
            return " ";
        }
        // Org and currency may come back as referenced objects or as raw values; objects are
        // reduced to their id so both forms give the same key text.
        Object company = balanceObj.get(balanceMapConfig.getOrgProp());
        if (company instanceof DynamicObject) {
            company = ((DynamicObject) company).getLong("id");
        }
        Object currency = balanceObj.get(balanceMapConfig.getCurrencyProp());
        if (currency instanceof DynamicObject) {
            currency = ((DynamicObject) currency).getLong("id");
        }
        // Only bill id, business date, org and currency enter the key; extra dimension properties
        // do not. The date is printed as a Timestamp, so two dates that differ only by time of day
        // give different keys.
        String keyCol = String.format(KEY_COL,
                balanceMapConfig.getBillIdProp(), balanceObj.getLong(balanceMapConfig.getBillIdProp()),
                balanceMapConfig.getBizDateProp(), new Timestamp(bizDate.getTime()),
                balanceMapConfig.getOrgProp(), company,
                balanceMapConfig.getCurrencyProp(), currency);
        // Hashed to a SHA-256 Base64 string through TmcDigestHelper, giving a fixed-length key
        // whatever the property values are.
        return TmcDigestHelper.getSHA256Base64Str(keyCol);
    }

    /**
     * 获取建立余额周期列表
     * @param beginDate        开始日期
     * @param endDate          结束日期
     * @param createBalCycleEnum 创建余额类型
     * @return 日期列表
     */
    public static TreeMap<Date, Date> getBizDatesByCreateCycle(Date beginDate, Date endDate,
                                                               CreateBalCycleEnum createBalCycleEnum) {
        // Each key and its value are the same period start date, kept in ascending order. The map
        // comes back empty when beginDate is not before endDate.
        TreeMap<Date, Date> bizDateMap = new TreeMap<>();
        Date startDate = beginDate;

        while (startDate.before(endDate)) {
            Date firstDayOfWeek;
            Date firstDayOfMonth;
            // Weekly and monthly cycles snap to the period start, and a start that falls before
            // beginDate moves to the next period, so only periods starting on or after beginDate
            // are listed. For example, a monthly run that begins on the 15th of one month and ends
            // on the 10th of the fourth month gives the 1st of the second, third and fourth
            // months. Daily and other cycles skip this step.
            switch (createBalCycleEnum) {
                case WEEK:
                    firstDayOfWeek = DateUtils.getFirstDayOfWeek(startDate);
                    if (!bizDateMap.containsKey(firstDayOfWeek)) {
                        startDate = firstDayOfWeek;
                    }

                    if (startDate.compareTo(beginDate) < 0) {
                        startDate = DateUtils.getNextWeek(firstDayOfWeek, 1);
                    }
                    break;
                case MONTH:
                    firstDayOfMonth = DateUtils.getFirstDayOfMonth(startDate);
                    if (!bizDateMap.containsKey(firstDayOfMonth)) {
                        startDate = firstDayOfMonth;
                    }

                    if (startDate.compareTo(beginDate) < 0) {
                        startDate = DateUtils.getNextMonth(firstDayOfMonth, 1);
                    }
            }

            // A snapped start can land on or past endDate, so the bound is checked again before
            // the date is recorded.
            if (startDate.compareTo(endDate) >= 0) {
                return bizDateMap;
            }

            bizDateMap.put(startDate, startDate);
            // Any cycle other than day, week or month records only beginDate, then ends the loop
            // by jumping to endDate.
            switch (createBalCycleEnum) {
                case DAY:
                    startDate = DateUtils.getNextDay(startDate, 1);
                    break;
                case WEEK:
                    startDate = DateUtils.getNextDay(startDate, 7);
                    break;
                case MONTH:
                    startDate = DateUtils.getNextMonth(startDate, 1);
                    break;
                default:
                    startDate = endDate;
            }
        }

        return bizDateMap;
    }

    /**
     * 获取最小日期
     * @param date1 日期1
     * @param date2 日期2
     * @return 最小日期
     */
    public static Date getMinDate(Date date1, Date date2) {
        // If one date is null the other is returned, and if both are null the result is null.
        if (date1 == null || date2 == null) {
            return date1 != null ? date1 : date2;
        } else {
            return date1.compareTo(date2) < 0 ? date1 : date2;
        }
    }

    /**
     * 获取最大日期
     * @param date1 日期1
     * @param date2 日期2
     * @return 最大日期
     */
    public static Date getMaxDate(Date date1, Date date2) {
        // Same null rule as getMinDate; when the two dates are equal, date1 is returned.
        if (date1 == null || date2 == null) {
            return date1 != null ? date1 : date2;
        } else {
            return date1.compareTo(date2) < 0 ? date2 : date1;
        }
    }
}
