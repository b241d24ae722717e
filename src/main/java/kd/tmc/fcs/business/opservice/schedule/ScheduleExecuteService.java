/*
 * Turns each selected record into a realtime job and hands it to JobClient.dispatch, one job per
 * record, then logs the returned task id. The job runs the task class
 * kd.tmc.fcs.mservice.scheduletask.TmcScheduleTask under the FCS app id and receives the record id
 * as its parameter.
 */
package kd.tmc.fcs.business.opservice.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 立刻调度服务
 *
 */
public class ScheduleExecuteService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ScheduleExecuteService.class);

    /**
     * Adds the fields that process reads, including executor and name, to the fields loaded for
     * each record.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("name");
        selector.add("executor");
        selector.add("tasktype");
        selector.add("taskentry");
        selector.add("bizapp");
        selector.add("taskentry.schejob");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject object : dynamicObjects) {
            RequestContext rc = RequestContext.get();
            DynamicObject executor = object.getDynamicObject("executor");
            JobInfo job = new JobInfo();
            job.setRunByLang(Lang.get());
            job.setJobType(JobType.REALTIME);
            job.setName(rc.getUserName() + " execute job");
            // A new Uuid16 per record keeps every dispatched job distinct, even when one call
            // processes several records.
            job.setId(Uuid16.create().toString());
            // Runs the job as the record's executor when one is set, and otherwise as the user
            // making the request.
            long userId = EmptyUtil.isEmpty(executor) ? rc.getCurrUserId() : executor.getLong("id");
            job.setRunByUserId(userId);
            job.setTaskClassname("kd.tmc.fcs.mservice.scheduletask.TmcScheduleTask");
            List<Map<String, Object>> idList = new ArrayList<>();
            Map<String,Object> idParam = new HashMap<>(16);
            // The task receives the id wrapped in a one-element list of maps keyed "Id", stored
            // under intellSchemaidList beside type "1".
            idParam.put("Id", object.getLong("id"));
            idList.add(idParam);
            Map<String,Object> params = new HashMap<>(16);
            params.put("intellSchemaidList", idList);
            params.put("type", "1");
            job.setParams(params);
            job.setAppId(TmcAppEnum.FCS.getValue());
            job.setRunConcurrently(false);
            String taskId = JobClient.dispatch(job);
            logger.info("submit job {} on taskId[{}]", object.getString("name"), taskId);
        }
    }
}
