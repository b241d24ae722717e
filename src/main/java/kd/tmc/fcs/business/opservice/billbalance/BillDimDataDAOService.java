/*
 * Declares the data access the balance service is built on. Reads of bill, initial-amount, amount
 * and freeze rows return DataSets, each built from an entity number, a select list and a QFilter.
 * Further reads cover existing balances, the latest-dated balances and the dimension config
 * records. Writes delete balances by balance id or by the bill id field, save new
 * balances and update existing ones, each reporting success as a boolean. Bill ids are typed
 * Set<Long> here, while BillDimBalanceParam keeps them as Set<Object>.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;

/**
 * 单据余额DAO接口
 */
public interface BillDimDataDAOService {

    /**
     * 获取单据数据
     * @param billEntityNumber 单据实体
     * @param selectProps      选择属性
     * @param filter           过滤条件
     * @return 单据数据集
     */
    DataSet queryBillDataSet(String billEntityNumber, String selectProps, QFilter filter);

    /**
     * 获取单据金额数据
     * @param billEntityNumber 单据实体
     * @param selectProps      选择属性
     * @param filter           过滤条件
     * @return 单据金额数据集
     */
    DataSet queryBillAmountDataSet(String billEntityNumber, String selectProps, QFilter filter);

    /**
     * 获取单据初始化金额数据
     * @param billEntityNumber 单据实体
     * @param selectProps      选择字段
     * @param filter           过滤条件
     */
    DataSet queryBillInitAmountDataSet(String billEntityNumber, String selectProps, QFilter filter);

    /**
     * 根据单据id获取单据余额最大时间数据
     * @param dimConfig 维度配置
     * @param billIds   单据id
     * @param bizDate   业务日期
     * @return 单据余额数据
     */
    DataSet queryMaxDateBillBalance(BillDimBalanceConfig dimConfig, Set<Long> billIds, Date bizDate);

    /**
     * 删除单据余额
     * @param billBalEntity     单据余额实体
     * @param ids               余额id列表
     * @return 是否删除成功
     */
    boolean deleteBillBalance(String billBalEntity, Set<Long> ids);

    /**
     * 删除单据余额
     * @param billBalEntity     单据余额实体
     * @param billIds           单据id列表
     * @param billIdProp        单据id字段
     * @return 是否删除成功
     */
    boolean deleteBillBalance(String billBalEntity, Set<Long> billIds, String billIdProp);

    /**
     * 保存单据余额
     * @param balances 新创建余额
     * @return 是否保存成功
     */
    boolean saveBillBalance(List<DynamicObject> balances);

    /**
     * 更新单据余额
     * @param balances 被更新余额
     * @return 是否更新成功
     */
    boolean updateBillBalance(List<DynamicObject> balances);

    /**
     * 获取单据冻结金额数据
     * @param billEntityNumber 单据实体
     * @param selectProps      选择字段
     * @param filter           过滤条件
     * @return 被冻结单据余额列表
     */
    DataSet queryBillFreezeDataSet(String billEntityNumber, String selectProps, QFilter filter);

    /**
     * 获取单据余额维度配置
     * @param configIds 单据维度id列表
     * @return 单据余额维度配置列表
     */
    List<DynamicObject> queryBillDimConfig(List<Long> configIds);

    /**
     * 加载已存在余额记录
     * @param dimConfig        余额维度配置信息
     * @param billIds          单据id列表
     * @param beginDate        生成开始日期
     * @param endDate          生成结束日期
     * @param filter           过滤条件
     * @return 已存在余额列表
     */
    List<DynamicObject> loadBillBalances(BillDimBalanceConfig dimConfig, Set<Long> billIds,
                                         Date beginDate, Date endDate, QFilter filter);

    /**
     * 删除不存在单据余额
     * @param dimConfig   余额维度配置信息
     * @param balanceDataSet 单据余额数据集
     */
    void deleteNotExistBillBalance(BillDimBalanceConfig dimConfig, DataSet balanceDataSet);

    /**
     * 删除失效单据余额
     * @param dimConfig     余额维度配置信息
     * @param billDataSet   单据数据集
     * @param amountDataSet 单据金额
     * @param balanceDataSet 单据余额数据集
     * @param endDate       生成结束日期
     */
    void deleteInValidDateBillBalance(BillDimBalanceConfig dimConfig, DataSet billDataSet, DataSet amountDataSet, DataSet balanceDataSet, Date endDate);

    /**
     * Takes the same config, bill ids and business date as queryMaxDateBillBalance, but returns a
     * map keyed by Long with BillDimBalanceDateInfo values instead of a DataSet.
     */
    Map<Long, BillDimBalanceDateInfo> getBillBalanceAfterBizDateMap(BillDimBalanceConfig dimConfig, Set<Long> billIds, Date bizDate);
}
