/*
 * The example host: does the host platform's part for each job, and no more. It declares a few
 * entities, puts a little data into the stand-in store, calls the product's classes the way the
 * host calls them (task execute, operation process, validator validate, upgrade service) and
 * prints what came back.
 */
package kd.tmc.fcs.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fcs.business.opservice.billbalance.BillDimBalanceService;
import kd.tmc.fcs.business.opservice.billbalance.BillDimBalanceUpdateTask;
import kd.tmc.fcs.business.opservice.billbalance.DeleteBillBalanceService;
import kd.tmc.fcs.business.opservice.schedule.ScheduleExecuteService;
import kd.tmc.fcs.business.upgrade.FcsImportExportPermUpgradeService;
import kd.tmc.fcs.business.validate.model.BalanceModelSaveValidator;
import kd.tmc.fcs.business.validate.repeatctrl.RepeatCtrlRegistValidator;
import kd.tmc.fcs.business.validate.risk.RiskTradeScheduleValidator;
import kd.tmc.fcs.business.validate.schedule.ScheduleExecuteValidator;
import kd.tmc.fcs.business.validate.schedule.ScheduleParamSaveValidator;
import kd.tmc.fcs.business.validate.suspect.SuspectCancelConfirmValidator;
import kd.tmc.fcs.business.validate.suspect.SuspectConfirmValidator;
import kd.tmc.fcs.business.validate.suspect.SuspectRegistValidator;

public class ExampleHost {

    public static void main(String[] args) {
        // The user name and id set here stay on the shared request context for every call below;
        // step 3 prints the user each dispatched job runs as.
        RequestContext.get().setUserName("admin");
        RequestContext.get().setCurrUserId(1L);
        // Every relative date below counts back from this one value: the draw is today minus 15,
        // the repayments today minus 11 and minus 6, and the delete starts at today minus 2.
        Date today = DateUtils.getCurrentDate();

        // 1. scheduled balance update: a loan of 1000 drawn 15 days ago, repaid 200 and 300
        save(loanBalanceSetting(900L, "fcs_loanbalance"));
        save(record("fcs_loanbill", "id", 1L, "org", 10L, "currency", 1L, "amount", 1000,
                "drawdate", DateUtils.getLastDay(today, 15)));
        save(record("fcs_loanrepay", "id", 11L, "loan", 1L, "amount", 200, "repaydate", DateUtils.getLastDay(today, 11)));
        save(record("fcs_loanrepay", "id", 12L, "loan", 1L, "amount", 300, "repaydate", DateUtils.getLastDay(today, 6)));
        // The task receives the current context and an empty parameter map.
        new BillDimBalanceUpdateTask().execute(RequestContext.get(), new HashMap<>());
        System.out.println("1. balances written:");
        // balances reloads and sorts by bizdate each time, so the rows print oldest first.
        balances("fcs_loanbalance").forEach(b -> System.out.printf("   %s last %s debit %s credit %s balance %s%n",
                DateUtils.formatString(b.getDate("bizdate"), "yyyy-MM-dd"), b.get("lstbalance"),
                b.get("debitamount"), b.get("creditamount"), b.get("amount")));
        // get(0) expects at least one stored setting and throws on an empty list; with only
        // setting 900 saved, it is that one.
        System.out.println("   last run stamped: " + load("fcs_billdimbalance").get(0).get("lastbaltime"));

        // 1b. rebuild for chosen bills
        new BillDimBalanceService().updateBillBalanceByBillId(900L, Collections.singleton(1L), null);
        System.out.println("1b. rebuilt bill 1: " + balances("fcs_loanbalance").size() + " balance rows");

        // 2. delete the last three days' balances of bill 1
        DeleteBillBalanceService delete = new DeleteBillBalanceService();
        // Both operation variables are strings: the begin date formatted as yyyy-MM-dd, and the
        // bill ids as text.
        delete.getOperationVariable().put("beginDate", DateUtils.formatString(DateUtils.getLastDay(today, 2), "yyyy-MM-dd"));
        delete.getOperationVariable().put("billIds", "1");
        // Every stored setting is passed to process as an array, just as the host hands over its
        // selected records.
        delete.process(load("fcs_billdimbalance").toArray(new DynamicObject[0]));
        System.out.println("2. after delete: " + balances("fcs_loanbalance").size() + " rows, last on "
                + DateUtils.formatString(balances("fcs_loanbalance").get(balances("fcs_loanbalance").size() - 1).getDate("bizdate"), "yyyy-MM-dd"));

        // 3. execute schedules now: the disabled one is refused, the other dispatched
        DynamicObject daily = record("fcs_schedule", "id", 31L, "enable", "1", "number", "S001", "name", "daily");
        DynamicObject off = record("fcs_schedule", "id", 32L, "enable", "0", "number", "S002", "name", "off");
        // Both schedules go to the validator, but only the enabled one is handed to the service
        // below, as the host would after validation.
        validate("3.", new ScheduleExecuteValidator(), daily, off);
        new ScheduleExecuteService().process(new DynamicObject[]{daily});
        // This lists the jobs dispatched so far in the run, with the task class, its parameters
        // and the user it runs as.
        JobClient.getDispatchedJobs().forEach(j -> System.out.println("   dispatched " + j.getTaskClassname()
                + " " + j.getParams() + " as user " + j.getRunByUserId()));

        // 4. schedule parameters: the second row's value is not a JSON object
        DynamicObject params = record("fcs_scheduleparam", "id", 41L);
        addRow(params, "entryentity", "param", "p1", "comboval", "{\"days\":7}");
        addRow(params, "entryentity", "param", "p2", "comboval", "[7");
        // Rows are validated in the order they were added, p1 and then p2.
        validate("4.", new ScheduleParamSaveValidator(), params);

        // 5. risk trade schedule options: a good range, then a cycle out of range
        RiskTradeScheduleValidator risk = new RiskTradeScheduleValidator();
        risk.getOption().getVariables().put("schedule_daterange", "20261101-20261130");
        validate("5. good range:", risk, record("fcs_risktrade", "id", 51L));
        risk = new RiskTradeScheduleValidator();
        risk.getOption().getVariables().put("schedule_cycle", "91");
        validate("5. cycle 91:", risk, record("fcs_risktrade", "id", 52L));

        // 6. balance model: a bill row without its account, and a custom row without a service
        DynamicObject model = record("fcs_balancemodel", "id", 61L);
        // The calbill value is a bare entity-object record that carries only a number and a model
        // type, and the row sets no account field.
        addRow(model, "entry", "calbill", record("bos_entityobject", "number", "cas_paybill", "modeltype", "BillFormModel"),
                "calcurrency", "CNY");
        addRow(model, "entry", "custom", true);
        validate("6.", new BalanceModelSaveValidator(), model);

        // 7. repeat control: the target amount is an entry field but the rule says head
        MainEntityType payApply = EntityMetadataCache.getDataEntityType("fcs_payapply");
        // Properties are declared on the fcs_payapply metadata before the rule is validated:
        // amount on the head and e_amount on the entry named entry.
        payApply.addProperty(new DecimalProp("amount"));
        payApply.addEntry("entry").addProperty(new DecimalProp("e_amount"));
        DynamicObject apply = record("bos_entityobject", "number", "fcs_payapply");
        // The same entity-object record serves as both source and control entity.
        DynamicObject regist = record("fcs_repeatctrl", "id", 71L, "isctrlamt", true, "srcentity", apply, "ctrlentity", apply);
        addRow(regist, "entryentity", "seq", 1, "srcrule", "Head", "srcamtfield", "amount",
                "targetrule", "Head", "targetamtfield", "entry.e_amount");
        validate("7.", new RepeatCtrlRegistValidator(), regist);

        // 8. suspected-duplicate setting: a warning with one operation, openmq unlike the stored one
        save(record("fcs_suspectset", "id", 81L, "destentity", apply, "enable", "1", "openmq", true));
        validate("8.", new SuspectRegistValidator(), record("fcs_suspectset", "id", 82L, "destentity", apply,
                "ctrltype", "warning", "checkop", ",save,", "landingop", ",", "enable", "1", "openmq", false));

        // 9. and 10. confirm / cancel: bill 7 has two landing records, only one is selected
        save(record("fcs_suspectbill", "id", 91L, "billid", 7L, "ctrltype", "landing", "confirm", "0"));
        save(record("fcs_suspectbill", "id", 92L, "billid", 7L, "ctrltype", "landing", "confirm", "0"));
        // get(0) picks whichever record the store returns first, a single one of the two.
        validate("9. confirm one of two:", new SuspectConfirmValidator(), load("fcs_suspectbill").get(0));
        validate("9. confirm both:", new SuspectConfirmValidator(), load("fcs_suspectbill").toArray(new DynamicObject[0]));
        validate("10. cancel a control row:", new SuspectCancelConfirmValidator(),
                record("fcs_suspectbill", "id", 93L, "billid", 8L, "ctrltype", "control", "confirm", "1"));

        // 11. import/export permission upgrade over two existing grants
        PermissionServiceHelper.grantPermItem(5L, "fcs_riskfeature_culling", "47156aff000000ac");
        PermissionServiceHelper.grantPermItem(5L, "fcs_payaccess", "47150e89000000ac");
        UpgradeResult result = new FcsImportExportPermUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fcs", "perm.sql");
        System.out.println("11. upgrade " + (result.isSuccess() ? "succeeded" : "failed: " + result.getErrorInfo())
                + ", log: " + result.getLog() + "; user 5 may import risk features: "
                + PermissionServiceHelper.hasPermItem(5L, "fcs_riskfeature_culling", "4730fc9f000003ae")
                + ", export pay access: " + PermissionServiceHelper.hasPermItem(5L, "fcs_payaccess", "4730fc9f000004ae"));
    }

    /**
     * Declares the balance entity and gives a day-cycle balance setting for the loan bills: drawn
     * amounts are the initial amounts (credit), repayments the amounts (debit).
     */
    public static DynamicObject loanBalanceSetting(long id, String balanceEntity) {
        // The balance fields are declared before the setting refers to the entity; keycol is not
        // among them, so BillDimBalanceConfig.isInnerAccountBalance would answer false for this
        // entity.
        MainEntityType balance = EntityMetadataCache.getDataEntityType(balanceEntity);
        Arrays.asList("billid", "org", "currency", "bizdate", "amount", "debitamount", "creditamount", "valibalance",
                "lstbalance").forEach(balance::addProperty);
        // billstatus is C and enable is 1; the start date comes from the bill's drawdate, and
        // balances are built on the day cycle.
        DynamicObject setting = record("fcs_billdimbalance", "id", id, "enable", "1", "billstatus", "C",
                "billentity", entity("fcs_loanbill"), "billbalentity", entity(balanceEntity), "billidprop", "id",
                "orgprop", "org", "currencyprop", "currency", "startdateprop", "drawdate", "createbalcycle", "day");
        // The initial amount is read from the loan bill itself: its own id links the amount to the
        // bill, dated by drawdate.
        addRow(setting, "initamountentry", "ie_billentity", entity("fcs_loanbill"), "ie_srcbillprop", "id",
                "ie_bizdateprop", "drawdate", "ie_amountprop", "amount", "ie_loansign", "credit");
        // Repayments link to a loan through their loan field, which holds the loan bill's id, and
        // are dated by repaydate.
        addRow(setting, "amountentry", "ae_billentity", entity("fcs_loanrepay"), "ae_srcbillprop", "loan",
                "ae_bizdateprop", "repaydate", "ae_amountprop", "amount", "ae_loansign", "debit");
        return setting;
    }

    /** The stored balances of that entity by date. */
    public static List<DynamicObject> balances(String balanceEntity) {
        // load returns a fixed-size Arrays.asList view; sort only sets elements in place, so it
        // works on that view.
        List<DynamicObject> balances = load(balanceEntity);
        balances.sort(Comparator.comparing(b -> b.getDate("bizdate")));
        return balances;
    }

    /**
     * values alternates field name and value: an odd count throws ArrayIndexOutOfBounds on
     * values[i + 1], and a name that is not a String throws ClassCastException.
     */
    public static DynamicObject record(String entity, Object... values) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    private static DynamicObject fill(DynamicObject record, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return record;
    }

    public static DynamicObject entity(String number) {
        return record("bos_entityobject", "number", number);
    }

    /**
     * addNew appends the new row to the named entry collection, and fill sets its fields, so rows
     * keep the order they are added in.
     */
    public static void addRow(DynamicObject record, String entry, Object... values) {
        fill(record.getDynamicObjectCollection(entry).addNew(), values);
    }

    public static void save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    public static List<DynamicObject> load(String entity) {
        // No filter is given, so the result is every stored record of the entity that the store
        // returns.
        return Arrays.asList(BusinessDataServiceHelper.load(entity, "id", new QFilter[0]));
    }

    /** Runs a validator as the host does and prints its messages, or the exception it throws. */
    private static void validate(String title, AbstractTmcBizOppValidator validator, DynamicObject... records) {
        // getSelector is called before validate, in the same order the host calls them.
        validator.getSelector();
        try {
            // Each record is wrapped in its own ExtendedDataEntity, keeping the argument order.
            validator.validate(Arrays.stream(records).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
            System.out.println(title + " messages " + validator.getErrorMessages());
        } catch (KDBizException e) {
            System.out.println(title + " refused: " + e.getMessage());
        }
    }
}
