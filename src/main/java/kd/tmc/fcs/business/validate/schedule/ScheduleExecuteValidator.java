/*
 * Blocks manual execution of schedule records that are disabled, adding one error for each
 * disabled entity that names its number; enabled entities get no message.
 */
package kd.tmc.fcs.business.validate.schedule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;

public class ScheduleExecuteValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        // Adds enable and number to the base selector so both fields are loaded for validate,
        // which reads enable to decide and number for the message.
        List<String> selector = super.getSelector();
        selector.add("enable");
        selector.add("number");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedData : extendedDataEntities) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            // Compared as strings against the enum value, so a null enable never matches and
            // passes.
            if (BaseEnableEnum.DISABLE.getValue().equals(dataEntity.getString("enable"))) {
                this.addErrorMessage(extendedData,
                        ResManager.loadKDString("手工执行失败，“编码：%s”为禁用状态。",
                                "ScheduleExecuteValidator_0", "tmc-fcs-business",
                                new Object[]{dataEntity.getString("number")}));
            }
        }
    }
}
