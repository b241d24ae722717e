/*
 * Checks every entry row of a balance model before save and adds one error per missing field,
 * numbered from row 1, so a row can raise several errors and all rows are checked. Rows whose
 * calculation bill has model type BillFormModel need an account and a currency. On
 * fcs_balancemodel, a row with a linked app needs the link account and the link app name. On other
 * entity types, a calculation bill numbered am_strategy needs the count field. Non-custom rows
 * need a calculation bill, and custom rows need a microservice.
 */
package kd.tmc.fcs.business.validate.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 余额模型保存校验器
 *
 */
public class BalanceModelSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Loads the entry collection that validate walks.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("entry");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                DynamicObject calBill = entry.getDynamicObject("calbill");
                if (EmptyUtil.isNoEmpty(calBill)) {
                    String modelType = calBill.getString("modeltype");
                    // Only bill-type calculation sources need the account and currency fields; a
                    // calbill of any other model type skips both checks.
                    boolean isBill = "BillFormModel".equals(modelType);
                    if (isBill) {
                        String calAccount = entry.getString("calaccount");
                        if (EmptyUtil.isEmpty(calAccount)) {
                            // i + 1 turns the zero-based loop index into the row number shown to
                            // the user, so the first row reads 第1行.
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行：参与计算单据（或基础资料）是单据，必须维护“参与计算的银行账户名称”。"
                                    , "BalanceModelSaveValidator_0", "tmc-fcs-business", i +1 ));
                        }
                        String calCurrency = entry.getString("calcurrency");
                        if (EmptyUtil.isEmpty(calCurrency)) {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行：参与计算单据（或基础资料）是单据，必须维护“参与计算的币种”。"
                                    , "BalanceModelSaveValidator_1", "tmc-fcs-business", i +1 ));
                        }

                    }
                }

                // The entity type name is the same for every row, but it decides which of the two
                // branches below applies.
                String name = dataEntity.getDataEntityType().getName();
                if ("fcs_balancemodel".equals(name)) {

                    DynamicObject linkApp = entry.getDynamicObject("linkapp");
                    if (EmptyUtil.isNoEmpty(linkApp)) {
                        String linkAccount = entry.getString("linkaccount");
                        if (EmptyUtil.isEmpty(linkAccount)) {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行：关联应用（或基础资料）不为空，必须维护“适用账户与关联应用关系”。"
                                    , "BalanceModelSaveValidator_2", "tmc-fcs-business", i + 1));
                        }
                        String linkAppName = entry.getString("linkappname");
                        if (EmptyUtil.isEmpty(linkAppName)) {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行：关联应用（或基础资料）不为空，必须维护“关联应用-关联属性”。"
                                    , "BalanceModelSaveValidator_3", "tmc-fcs-business", i + 1));
                        }
                    }
                } else if (EmptyUtil.isNoEmpty(calBill) && "am_strategy".equals(calBill.getString("number"))) {
                    if (EmptyUtil.isEmpty(entry.getString("calcount"))) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行：请维护“参与计算的笔数字段”。"
                                , "BalanceModelSaveValidator_6", "tmc-fcs-business", i +1 ));
                    }
                }

                // The custom flag swaps which field is required. For example, a custom row with no
                // calbill passes the next check but fails if microservice is empty, while a
                // non-custom row with no calbill gets the BalanceModelSaveValidator_4 error.
                boolean isCustom = entry.getBoolean("custom");
                if (!isCustom && EmptyUtil.isEmpty(calBill)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行：请维护“参与计算单据（或基础资料）”。"
                            , "BalanceModelSaveValidator_4", "tmc-fcs-business", i +1 ));
                }
                if (isCustom && EmptyUtil.isEmpty(entry.getString("microservice"))) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行：请维护“微服务”信息。"
                            , "BalanceModelSaveValidator_5", "tmc-fcs-business", i +1 ));
                }
            }
        }
    }
}
