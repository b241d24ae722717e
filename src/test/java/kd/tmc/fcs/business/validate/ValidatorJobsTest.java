/*
 * Runs validators and the schedule execute service over records built in an in-memory store, and
 * compares the error messages with the exact texts reported. The validate helper wraps each record
 * as an ExtendedDataEntity and returns getErrorMessages, so each assertion checks both which
 * records fail and the order of the messages. Some validators read records saved beforehand, such
 * as stored suspect settings or sibling suspect bills. The confirm validators refuse by throwing
 * KDBizException, which assertRefused catches. Option values go into the validator's option
 * variables before it runs.
 */
package kd.tmc.fcs.business.validate;

import static kd.tmc.fcs.example.ExampleHost.addRow;
import static kd.tmc.fcs.example.ExampleHost.entity;
import static kd.tmc.fcs.example.ExampleHost.record;
import static kd.tmc.fcs.example.ExampleHost.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.InMemoryStore;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fcs.business.opservice.schedule.ScheduleExecuteService;
import kd.tmc.fcs.business.validate.model.BalanceModelSaveValidator;
import kd.tmc.fcs.business.validate.repeatctrl.RepeatCtrlRegistValidator;
import kd.tmc.fcs.business.validate.risk.RiskTradeScheduleValidator;
import kd.tmc.fcs.business.validate.schedule.ScheduleExecuteValidator;
import kd.tmc.fcs.business.validate.schedule.ScheduleParamSaveValidator;
import kd.tmc.fcs.business.validate.suspect.SuspectCancelConfirmValidator;
import kd.tmc.fcs.business.validate.suspect.SuspectConfirmValidator;
import kd.tmc.fcs.business.validate.suspect.SuspectRegistValidator;

/**
 * The schedule, risk, balance model, repeat control and suspected-duplicate jobs, each run as the
 * host runs it: getSelector, validate (or process), then the messages.
 */
public class ValidatorJobsTest {

    @Before
    public void clearStore() {
        // Otherwise stored settings and suspect bills from one test would be found by the next.
        InMemoryStore.clear();
    }

    @Test
    public void executeNowRefusesDisabledSchedulesAndDispatchesOneJobPerRecord() {
        // Only the record with enable "0" is refused, and the message names it by its number.
        assertEquals(Collections.singletonList("手工执行失败，“编码：S002”为禁用状态。"), validate(new ScheduleExecuteValidator(),
                record("fcs_schedule", "enable", "1", "number", "S001"), record("fcs_schedule", "enable", "0", "number", "S002")));

        // The schedule without an executor is dispatched as this user.
        RequestContext.get().setCurrUserId(42L);
        ScheduleExecuteService service = new ScheduleExecuteService();
        service.getSelector();
        service.process(new DynamicObject[]{record("fcs_schedule", "id", 31L, "name", "daily"),
                record("fcs_schedule", "id", 32L, "name", "weekly", "executor", record("bos_user", "id", 7L))});
        // Only the last two dispatched jobs are read, in the order the records were given, so jobs
        // dispatched before this call do not matter.
        List<JobInfo> jobs = JobClient.getDispatchedJobs();
        JobInfo own = jobs.get(jobs.size() - 2), executor = jobs.get(jobs.size() - 1);
        assertEquals(JobType.REALTIME, own.getJobType());
        assertEquals(42L, own.getRunByUserId());
        assertEquals(7L, executor.getRunByUserId());
        // The executor's job carries its schedule id as a list of maps keyed Id.
        assertEquals(Collections.singletonList(Collections.singletonMap("Id", 32L)), executor.getParams().get("intellSchemaidList"));
    }

    @Test
    public void scheduleParametersMustBeJsonObjects() {
        DynamicObject params = record("fcs_scheduleparam");
        // p1 is a JSON object, p2 is malformed and p3 is empty; only p2 is reported, so an empty
        // value passes.
        addRow(params, "entryentity", "param", "p1", "comboval", "{\"days\":7}");
        addRow(params, "entryentity", "param", "p2", "comboval", "[7");
        addRow(params, "entryentity", "param", "p3", "comboval", "");
        assertEquals(Collections.singletonList("参数编码“p2”对应的有效值范围有误，请输入有效的JSON格式数据。"),
                validate(new ScheduleParamSaveValidator(), params));
    }

    @Test
    public void riskScheduleRangeAndCycleEdges() {
        // A range whose start equals its end is accepted; only a start after the end is refused.
        assertEquals(Collections.emptyList(), risk("schedule_daterange", "20261130-20261130"));
        assertEquals(Collections.singletonList("开始日期应小于结束日期。"), risk("schedule_daterange", "20261201-20261130"));
        assertEquals(Collections.singletonList("日期范围格式不正确，格式必须：yyyyMMdd-yyyyMMdd。"), risk("schedule_daterange", "20261130"));
        // The cycle bound is inclusive: 90 passes and 91 is refused.
        assertEquals(Collections.emptyList(), risk("schedule_cycle", "90"));
        assertEquals(Collections.singletonList("调度周期输入范围[0，90]。"), risk("schedule_cycle", "91"));
    }

    @Test
    public void balanceModelNeedsTheFieldsEachRowKindAsksFor() {
        DynamicObject model = record("fcs_balancemodel");
        // Row 1 is a bill-form model with nothing else set and gets one message per missing field;
        // row 2 is a base-form model with a linked app and account but no link property; row 3 is
        // a custom row without its service.
        addRow(model, "entry", "calbill", record("bos_entityobject", "modeltype", "BillFormModel"));
        addRow(model, "entry", "calbill", record("bos_entityobject", "modeltype", "BaseFormModel"),
                "linkapp", record("bos_app", "id", 1L), "linkaccount", "acct");
        addRow(model, "entry", "custom", true);
        // Rows are numbered from 1 in the messages, and those of one row come before those of the
        // next.
        assertEquals(Arrays.asList("第1行：参与计算单据（或基础资料）是单据，必须维护“参与计算的银行账户名称”。",
                "第1行：参与计算单据（或基础资料）是单据，必须维护“参与计算的币种”。",
                "第2行：关联应用（或基础资料）不为空，必须维护“关联应用-关联属性”。",
                "第3行：请维护“微服务”信息。"), validate(new BalanceModelSaveValidator(), model));

        // The other model entity asks for other fields: a row whose calbill number is am_strategy
        // needs a count field, and an empty row needs its calbill.
        DynamicObject other = record("fcs_balancemodel_other");
        addRow(other, "entry", "calbill", record("bos_entityobject", "number", "am_strategy"));
        addRow(other, "entry");
        assertEquals(Arrays.asList("第1行：请维护“参与计算的笔数字段”。", "第2行：请维护“参与计算单据（或基础资料）”。"),
                validate(new BalanceModelSaveValidator(), other));
    }

    @Test
    public void repeatControlRuleMustMatchTheAmountFieldsLevel() {
        // fcs_payapply gets a decimal head amount, a non-decimal head remark and a decimal
        // e_amount on entry, the field kinds the rule checks look at.
        MainEntityType bill = EntityMetadataCache.getDataEntityType("fcs_payapply");
        bill.addProperty(new DecimalProp("amount"));
        bill.addProperty("remark");
        bill.addEntry("entry").addProperty(new DecimalProp("e_amount"));
        DynamicObject regist = record("fcs_repeatctrl", "isctrlamt", true,
                "srcentity", entity("fcs_payapply"), "ctrlentity", entity("fcs_payapply"));
        // Row 1 sums entry amounts (EntrySum) but names the head field amount; its Head target
        // with the head amount is consistent.
        addRow(regist, "entryentity", "seq", 1, "srcrule", "EntrySum", "srcamtfield", "amount",
                "targetrule", "Head", "targetamtfield", "amount");
        // Row 2 names remark, not a decimal field, as its source, and an entry field under a Head
        // target rule.
        addRow(regist, "entryentity", "seq", 2, "srcrule", "Head", "srcamtfield", "remark",
                "targetrule", "Head", "targetamtfield", "entry.e_amount");
        // A sub-row of row 1 names an entry field against row 1's Head target rule.
        addRow(regist.getDynamicObjectCollection("entryentity").get(0), "subentryentity", "seq", 1,
                "othertargetentity", entity("fcs_payapply"), "othertargetamtfield", "entry.e_amount");
        // Row 1 gives the source mismatch, then its sub-row mismatch; row 2 gives the wrong source
        // field, then the target mismatch.
        assertEquals(Arrays.asList("第1行采集规则的金额字段与采集规则不一致。",
                "采集规则的第1行目标单采集规则和其目标单关联采集的第1行金额字段不一致。",
                "请正确选择采集规则的第2行金额字段。",
                "第2行采集规则的金额字段与采集规则不一致。"), validate(new RepeatCtrlRegistValidator(), regist));

        // An empty record, with isctrlamt unset, gets only this message; the record above sets
        // isctrlamt true.
        assertEquals(Collections.singletonList("防重推和防超额至少选一个打开。"),
                validate(new RepeatCtrlRegistValidator(), record("fcs_repeatctrl")));
    }

    @Test
    public void suspectSettingChecksOperationsAndOpenmqAgainstStoredSettings() {
        // The stored, enabled setting 81 on fcs_payapply with openmq true is what the settings
        // below are compared against.
        save(record("fcs_suspectset", "id", 81L, "destentity", entity("fcs_payapply"), "enable", "1", "openmq", true));
        // A new warning setting whose check ops name save twice is refused, so the duplicate
        // counts as one op, and its openmq false differs from the stored true.
        assertEquals(Arrays.asList("疑似防重控制类型为预警时，校验操作至少要选择两个。",
                "当前单据的“开启MQ消费”参数与此类单据已存在的“开启MQ消费”参数不一致，请修改。"),
                validate(new SuspectRegistValidator(), suspectSet(null, "warning", ",save,save,", false)));
        // Setting 82 checks save and submit and also controls submit through landingop, so the two
        // overlap; its openmq matches the stored one.
        assertEquals(Collections.singletonList("“当前单据的校验操作”和“当前单据的控制操作”不允许配置相同的操作。"),
                validate(new SuspectRegistValidator(), suspectSet(82L, "control", ",save,submit,", true)));
        assertEquals("a stored setting is not compared with itself", Collections.emptyList(),
                validate(new SuspectRegistValidator(), suspectSet(81L, "warning", ",save,submit,", false)));
    }

    @Test
    public void confirmNeedsEveryUnconfirmedLandingSiblingSelected() {
        // Two unconfirmed landing records for bill 7, the siblings the validator looks up.
        save(record("fcs_suspectbill", "id", 91L, "billid", 7L, "ctrltype", "landing", "confirm", "0"));
        save(record("fcs_suspectbill", "id", 92L, "billid", 7L, "ctrltype", "landing", "confirm", "0"));
        // Selecting only 91 leaves 92 unconfirmed, and the refusal comes as a thrown
        // KDBizException rather than a message.
        assertRefused(new SuspectConfirmValidator(), "存在没有全部确认通过的疑似重复单据记录，请全部确认通过。", suspectBill(91L, "landing"));
        assertEquals(Collections.emptyList(), validate(new SuspectConfirmValidator(), suspectBill(91L, "landing"), suspectBill(92L, "landing")));
        // 93 is not stored; a control record is refused by its type alone.
        assertEquals(Collections.singletonList("只有疑似防重控制为落地的数据才能操作“确认通过”。"),
                validate(new SuspectConfirmValidator(), suspectBill(93L, "control")));
    }

    @Test
    public void cancelConfirmNeedsEveryConfirmedLandingSiblingSelected() {
        // The same rule for cancelling: both siblings are confirmed, and selecting only 92 is
        // refused.
        save(record("fcs_suspectbill", "id", 91L, "billid", 7L, "ctrltype", "landing", "confirm", "1"));
        save(record("fcs_suspectbill", "id", 92L, "billid", 7L, "ctrltype", "landing", "confirm", "1"));
        assertRefused(new SuspectCancelConfirmValidator(), "存在没有全部取消确认的疑似重复单据记录，请全部取消确认。", suspectBill(92L, "landing"));
        assertEquals(Collections.emptyList(), validate(new SuspectCancelConfirmValidator(), suspectBill(91L, "landing"), suspectBill(92L, "landing")));
        assertEquals(Collections.singletonList("只有疑似防重控制为落地的数据才能操作“取消确认”。"),
                validate(new SuspectCancelConfirmValidator(), suspectBill(93L, "control")));
    }

    private static DynamicObject suspectSet(Long id, String ctrlType, String checkOp, boolean openmq) {
        // Ops are written as comma-wrapped lists; every setting built here is enabled and controls
        // submit through landingop.
        return record("fcs_suspectset", "id", id, "destentity", entity("fcs_payapply"), "ctrltype", ctrlType,
                "checkop", checkOp, "landingop", ",submit,", "enable", "1", "openmq", openmq);
    }

    private static DynamicObject suspectBill(long id, String ctrlType) {
        // Bill id 7 ties the selected records to the stored siblings of the confirm tests.
        return record("fcs_suspectbill", "id", id, "billid", 7L, "ctrltype", ctrlType);
    }

    private static List<String> risk(String option, String value) {
        RiskTradeScheduleValidator validator = new RiskTradeScheduleValidator();
        // The range or cycle comes from the validator's option variables; the record passed in is
        // empty.
        validator.getOption().getVariables().put(option, value);
        return validate(validator, record("fcs_risktrade"));
    }

    private static void assertRefused(AbstractTmcBizOppValidator validator, String message, DynamicObject... records) {
        try {
            validate(validator, records);
            // Reached only if validate returns without throwing.
            fail("expected the operation to be refused");
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static List<String> validate(AbstractTmcBizOppValidator validator, DynamicObject... records) {
        validator.getSelector();
        validator.validate(Arrays.stream(records).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
        // The messages of all records in one list, in the order the validator added them.
        return validator.getErrorMessages();
    }
}
