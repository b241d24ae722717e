/*
 * Checks the schedule options passed with the operation rather than any field of the entities. A
 * non-empty schedule_daterange must be two yyyyMMdd dates joined by a hyphen, with the start not
 * after the end. Only when that option is empty is schedule_cycle checked to lie within 0 to 90.
 * Every error is attached to the first entity, since the options belong to the whole call rather
 * than to one record.
 */
package kd.tmc.fcs.business.validate.risk;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RiskTradeScheduleValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(RiskTradeScheduleValidator.class);

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        Map<String, String> variables = getOption().getVariables();

        String scheduleDateRange = variables.get("schedule_daterange");

        logger.info("RiskTradeScheduleValidator scheduleDateRange {}", scheduleDateRange);

        if (EmptyUtil.isNoEmpty(scheduleDateRange)) {

            try {
                // Parse errors and a missing second part both land in the catch below and are
                // reported as a format error; text with no hyphen gives a one-element array, so
                // reading the second element fails.
                String[] dateRange = scheduleDateRange.split("-");

                Date startDate = DateUtils.stringToDate(dateRange[0], "yyyyMMdd");
                Date endDate = DateUtils.stringToDate(dateRange[1], "yyyyMMdd");

                // Equal dates pass; only a start strictly later than the end is rejected.
                if (startDate.after(endDate)) {
                    addErrorMessage(dataEntities[0],
                            ResManager.loadKDString("开始日期应小于结束日期。", "RiskTradeScheduleValidator_2",
                                    "tmc-fcs-business", new Object[0]));
                }
            } catch (Exception e) {
                addErrorMessage(dataEntities[0],
                        ResManager.loadKDString("日期范围格式不正确，格式必须：yyyyMMdd-yyyyMMdd。",
                                "RiskTradeScheduleValidator_0", "tmc-fcs-business", new Object[0]));
            }

        } else {

            String scheduleCycle = variables.get("schedule_cycle");

            logger.info("RiskTradeScheduleValidator scheduleCycle {}", scheduleCycle);

            if (EmptyUtil.isNoEmpty(scheduleCycle)) {
                // Both bounds are inclusive: 0 and 90 pass, while 91 and -1 fail.
                if (Integer.parseInt(scheduleCycle) > 90 || Integer.parseInt(scheduleCycle) < 0) {
                    addErrorMessage(dataEntities[0],
                            ResManager.loadKDString("调度周期输入范围[0，90]。",
                                    "RiskTradeScheduleValidator_1", "tmc-fcs-business", new Object[0]));
                }
            }
        }


    }
}
