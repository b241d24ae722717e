/*
 * Validates a suspected-duplicate setting before save. The comma-separated checkop and landingop
 * texts are turned into sets of operation codes. A WARNING setting needs at least two distinct
 * check operations, while any other type may not share an operation between the two sets.
 * Independently of type, enabled settings for the same destination entity must agree on openmq,
 * which is compared against what is already stored.
 */
package kd.tmc.fcs.business.validate.suspect;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fcs.common.enums.SuspectCtrlTypeEnum;

/**
 * 疑似防重设置保存验证器
 */
public class SuspectRegistValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("destentity");
        sic.add("ctrltype");
        sic.add("checkop");
        sic.add("landingop");
        sic.add("enable");
        sic.add("openmq");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String ctrlType = dataEntity.getString("ctrltype");

            // replaceFirst drops only the first comma, which serves as a leading separator, and
            // split drops trailing empties: ",a,b," gives {a, b}, while an empty string gives
            // {""}, a set of size one. Collecting into a set removes duplicates before the size
            // check.
            Set<String> checkOpList = Arrays.stream(dataEntity.getString("checkop").replaceFirst(",", "").split(",")).collect(Collectors.toSet());
            if (SuspectCtrlTypeEnum.WARNING.getValue().equals(ctrlType)){
                if (checkOpList.size() < 2) {
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("疑似防重控制类型为预警时，校验操作至少要选择两个。", "SuspectRegistValidator_0",
                                    "tmc-fcs-business", new Object[0]));
                }
            }else {
                Set<String> landingOpList = Arrays.stream(dataEntity.getString("landingop").replaceFirst(",", "").split(",")).collect(Collectors.toSet());
                // After retainAll the set holds only operations present in both lists, so anything
                // left is an overlap.
                landingOpList.retainAll(checkOpList);
                if (!landingOpList.isEmpty()) {
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("“当前单据的校验操作”和“当前单据的控制操作”不允许配置相同的操作。", "FCS-E-307107",
                                    "tmc-fcs-business", new Object[0]));
                }
            }
            String destentity = dataEntity.getString("destentity.number");
            boolean openmq = (boolean) dataEntity.get("openmq");
            QFilter qFilter = new QFilter("destentity.number", "=", destentity);
            qFilter.and("enable", "=", "1");
            // The record's own primary key is excluded so that re-saving an existing setting is
            // not compared with its stored self.
            qFilter.and("id", "!=", dataEntity.getPkValue());
            DynamicObjectCollection suspectBills = QueryServiceHelper.query(
                    "fcs_suspectset", "openmq", qFilter.toArray());
            if (suspectBills.size() > 0) {
                // Only the first matching row is compared, and its openmq is cast directly to
                // boolean.
                boolean openmqOfDataBase = (boolean) suspectBills.get(0).get("openmq");
                if (openmqOfDataBase != openmq) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("当前单据的“开启MQ消费”参数与此类单据已存在的“开启MQ消费”参数不一致，请修改。",
                                    "SuspectSaveValidator_0", "tmc-fcs-business", new Object[0]));
                }
            }
        }
    }

}
