/*
 * Checks, before saving, that each parameter row's non-empty comboval text parses as a JSON
 * object. Every row of every entity is checked, and each failing row adds its own error naming
 * that row's param, so one entity can collect several messages.
 */
package kd.tmc.fcs.business.validate.schedule;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ScheduleParamSaveValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        // entryentity and its param and comboval columns are appended so the rows and both values
        // are loaded for validate.
        List<String> selector = super.getSelector();
        selector.add("entryentity");
        selector.add("entryentity.param");
        selector.add("entryentity.comboval");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedData : extendedDataEntities) {

            DynamicObject dataEntity = extendedData.getDataEntity();

            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");

            entrys.forEach(entry -> {

                String comboValue = entry.getString("comboval");

                if (EmptyUtil.isNoEmpty(comboValue)) {

                    try {
                        // The parsed result is discarded; the call serves only to see whether
                        // fastjson throws JSONException. Empty values are skipped above, so a
                        // blank comboval is allowed.
                        JSONObject.parseObject(comboValue);
                    } catch (JSONException e) {

                        String param = entry.getString("param");

                        this.addErrorMessage(extendedData,
                                String.format(ResManager.loadKDString("参数编码“%1$s”对应的有效值范围有误，请输入有效的JSON格式数据。",
                                        "ScheduleParamSaveValidator_0", "tmc-fcs-business", new Object[0]), param));
                    }
                }
            });
        }
    }
}
