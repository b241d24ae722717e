/*
 * Scheduled job that reads its optional string parameters, turns them into a date range, config
 * ids and bill ids, and hands them to a BillDimBalanceService built over
 * BillDimDataDAOServiceImpl. The end date is always the current date.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 单据维度余额更新任务
 */
public class BillDimBalanceUpdateTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(BillDimBalanceUpdateTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> paramMap) throws KDException {
        logger.info("开始单据余额更新调度任务, param={}", SerializationUtils.toJsonString(paramMap));
        Date endDate = DateUtils.getCurrentDate();
        Date beginDate = null;
        String beginDateStr = (String) paramMap.get("beginDate");
        if (EmptyUtil.isNoEmpty(beginDateStr)) {
            beginDate = DateUtils.stringToDate(beginDateStr, "yyyy-MM-dd");
        } else {
            // Without a beginDate parameter the range starts 90 days before today; when one is
            // given, it must be in yyyy-MM-dd form.
            beginDate = DateUtils.getLastDay(endDate, 90);
        }

        // 单据维度id
        List<Long> configIds = null;
        String configIdStr = (String) paramMap.get("configIds");
        if (EmptyUtil.isNoEmpty(configIdStr)) {
            // Ids are comma separated with no spaces; an empty item or non-numeric text makes
            // Long.parseLong throw, and the job stops before any update. A missing parameter
            // leaves configIds or billIds null.
            configIds = Arrays.stream(configIdStr.split(",")).map(Long::parseLong).collect(Collectors.toList());
        }

        // 多选单据id
        Set<Object> billIds = null;
        String billIdList = (String) paramMap.get("billIds");
        if (EmptyUtil.isNoEmpty(billIdList)) {
            billIds = Arrays.stream(billIdList.split(",")).map(Long::parseLong).collect(Collectors.toSet());
        }

        BillDimBalanceService balanceService = new BillDimBalanceService(new BillDimDataDAOServiceImpl());
        balanceService.updateBillBalanceByBillDimConfig(configIds, billIds, beginDate, endDate, false);
        logger.info("结束单据余额更新调度任务");
    }
}
