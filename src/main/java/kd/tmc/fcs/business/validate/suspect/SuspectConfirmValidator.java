/*
 * Guards the confirm operation on suspected-duplicate records, mirroring the cancel-confirm check
 * with the confirm flag reversed. CONTROL records get a per-entity error, and the others supply
 * their id and billid. A single exists query over fcs_suspectbill then searches for LANDING
 * records on the same bills that are outside the selection and still unconfirmed. Finding one
 * throws KDBizException, which stops the operation for every selected record rather than marking a
 * single one.
 */
package kd.tmc.fcs.business.validate.suspect;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fcs.common.enums.SuspectCtrlTypeEnum;

/**
 * 疑似防重确认验证
 */
public class SuspectConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("ctrltype");
        sic.add("billid");
        sic.add("billentity");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // Filled only from non-CONTROL records, so rejected rows neither widen nor narrow the bill
        // check below.
        List<Long> selectedIdList = new ArrayList<>(10);
        List<Long> allBillIds = new ArrayList<>(10);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String ctrlType = dataEntity.getString("ctrltype");
            if (SuspectCtrlTypeEnum.CONTROL.getValue().equals(ctrlType)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("只有疑似防重控制为落地的数据才能操作“确认通过”。", "SuspectBillListPlugin_5",
                                "tmc-fcs-business", new Object[0]));
            } else {
                selectedIdList.add(dataEntity.getLong("id"));
                allBillIds.add(dataEntity.getLong("billid"));
            }
        }

        QFilter qFilter = new QFilter("id", "not in", selectedIdList);
        qFilter.and("billid", "in", allBillIds);
        qFilter.and("ctrltype", "=", SuspectCtrlTypeEnum.LANDING.getValue());
        // Unconfirmed siblings block confirming. For bill 7 with unconfirmed records 1 and 2,
        // selecting both passes because both ids are excluded, while selecting only 1 finds 2 and
        // throws.
        qFilter.and("confirm", "=", "0");
        boolean exist = QueryServiceHelper.exists(
                "fcs_suspectbill", qFilter.toArray());

        if (exist) {
            throw new KDBizException(
                    ResManager.loadKDString("存在没有全部确认通过的疑似重复单据记录，请全部确认通过。",
                            "SuspectBillListPlugin_1", "tmc-fcs-business", new Object[0]));
        }
    }

}
