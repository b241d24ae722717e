/*
 * Guards the cancel-confirm operation on suspected-duplicate records. Records whose ctrltype is
 * CONTROL are rejected one by one; the rest contribute their own id and the billid of the business
 * bill they point to. One query then looks for other LANDING records on those same bills that are
 * still confirmed. If any exist, the whole operation is aborted with an exception, so all
 * confirmed records of a bill must be cancelled together.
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
 * 取消确认验证
 */
public class SuspectCancelConfirmValidator extends AbstractTmcBizOppValidator {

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

        List<Long> selectedIdList = new ArrayList<>(10);
        List<Long> allBillIds = new ArrayList<>(10);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String ctrlType = dataEntity.getString("ctrltype");
            if (SuspectCtrlTypeEnum.CONTROL.getValue().equals(ctrlType)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("只有疑似防重控制为落地的数据才能操作“取消确认”。", "SuspectBillListPlugin_6",
                                "tmc-fcs-business", new Object[0]));
            } else {
                // Two parallel lists: the ids exclude the selection from the query, and the
                // billids scope it to the same business bills.
                selectedIdList.add(dataEntity.getLong("id"));
                allBillIds.add(dataEntity.getLong("billid"));
            }
        }

        QFilter qFilter = new QFilter("id", "not in", selectedIdList);
        qFilter.and("billid", "in", allBillIds);
        qFilter.and("ctrltype", "=", SuspectCtrlTypeEnum.LANDING.getValue());
        // Matches confirmed records outside the selection. For example, if bill 7 has records 1
        // and 2 both confirmed, selecting only 1 finds 2 and throws.
        qFilter.and("confirm", "=", "1");
        boolean exist = QueryServiceHelper.exists(
                "fcs_suspectbill", qFilter.toArray());

        if (exist) {
            throw new KDBizException(
                    ResManager.loadKDString("存在没有全部取消确认的疑似重复单据记录，请全部取消确认。",
                            "SuspectBillListPlugin_2", "tmc-fcs-business", new Object[0]));
        }
    }

}
