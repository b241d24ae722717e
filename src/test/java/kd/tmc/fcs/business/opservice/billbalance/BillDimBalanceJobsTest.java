/*
 * Drives the loan balance jobs against an in-memory store and checks the daily balance rows they
 * write. Each test starts from setting 900, which writes into fcs_loanbalance, and the bill with
 * its repayments saved by putLoan. A few tests clear the store and save their own setting instead.
 * Records are built with record and stored with save, the jobs run through runTask or the service
 * calls, and the rows read back with balances or load become integer lists compared with expected.
 * The assertions index balances from the earliest bizdate to the latest, one row per day.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import static kd.tmc.fcs.example.ExampleHost.addRow;
import static kd.tmc.fcs.example.ExampleHost.balances;
import static kd.tmc.fcs.example.ExampleHost.entity;
import static kd.tmc.fcs.example.ExampleHost.load;
import static kd.tmc.fcs.example.ExampleHost.loanBalanceSetting;
import static kd.tmc.fcs.example.ExampleHost.record;
import static kd.tmc.fcs.example.ExampleHost.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.InMemoryStore;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;

/**
 * The balance jobs (scheduled update, update for chosen bills, delete) over a loan of 1000 drawn
 * 15 days ago and repaid 200 four days later and 300 nine days later.
 */
public class BillDimBalanceJobsTest {

    /**
     * The balance entity setting 900 writes into; amounts and the index checks read it back.
     */
    private static final String BALANCE = "fcs_loanbalance";

    /**
     * Taken once per test instance, so every daysAgo call in one test counts from the same day and
     * the last expected row falls on it.
     */
    private final Date today = DateUtils.getCurrentDate();

    @Before
    public void putLoan() {
        // Without this, rows and settings stored by an earlier test would be read back as well.
        InMemoryStore.clear();
        save(loanBalanceSetting(900L, BALANCE));
        putBill(1L, 15, 1000);
        putRepay(11L, 1L, 11, 200);
        putRepay(12L, 1L, 6, 300);
    }

    @Test
    public void taskWritesDailyBalancesUpToTodayAndStampsTheSetting() {
        runTask();
        // Sixteen rows, one per day from day 15 to today inclusive: days 15 to 12 at 1000, days 11
        // to 7 at 800 after the 200, days 6 to 0 at 500 after the 300.
        assertEquals(expected(4, 1000, 5, 800, 7, 500), amounts(BALANCE, 1L));
        assertEquals(daysAgo(15), balances(BALANCE).get(0).getDate("bizdate"));
        assertEquals(today, last(balances(BALANCE)).getDate("bizdate"));
        // Index 4 is day 11, the first day after four rows at 1000, and it carries the 200
        // repayment as its debit amount.
        assertEquals(new BigDecimal(200), balances(BALANCE).get(4).getBigDecimal("debitamount"));
        // The task stamps lastbaltime on the stored setting record.
        assertNotNull(load("fcs_billdimbalance").get(0).get("lastbaltime"));
    }

    @Test
    public void updateForChosenBillsRebuildsFromTheBills() {
        // With no begin date, the rows for bill 1 come out the same as the task's, built from the
        // bill and its repayments alone.
        new BillDimBalanceService().updateBillBalanceByBillId(900L, Collections.singleton(1L), null);
        assertEquals(expected(4, 1000, 5, 800, 7, 500), amounts(BALANCE, 1L));
    }

    @Test
    public void incrementalUpdateCarriesTheLastStoredBalanceForward() {
        runTask();
        // A further 100 repaid on day 3, after the task has already written all 16 rows.
        putRepay(13L, 1L, 3, 100);
        // the drawdown lies before the begin date: the balance of the day before must seed the run
        new BillDimBalanceService().updateBillBalanceByBillId(900L, Collections.singleton(1L), daysAgo(4));
        // Days 15 to 7 keep their stored values; the run starts from day 5's stored 500, keeps 500
        // on day 4, and the 100 lowers days 3 to 0 to 400.
        assertEquals(expected(4, 1000, 5, 800, 3, 500, 4, 400), amounts(BALANCE, 1L));
    }

    @Test
    public void balancesAfterTheEndDateAreRolledOnFromAnEarlierChange() {
        // Two repayments of 50 after today, on day -1 (tomorrow) and day -4; a negative count of
        // days reaches past today.
        putRepay(14L, 1L, -1, 50);
        putRepay(15L, 1L, -4, 50);
        BillDimBalanceService service = new BillDimBalanceService();
        // The first run spans day 20 to tomorrow, yet no row comes before the drawdown on day 15,
        // as the expected list shows.
        service.updateBillBalanceByBillDimConfig(null, null, daysAgo(20), daysAgo(-1), true);
        // tomorrow's row is updated after the later rows are written, and is still rolled on first
        service.updateBillBalanceByBillDimConfig(null, null, daysAgo(5), daysAgo(-5), true);
        // This 100 on day 3 is repaid after rows up to day -5 already exist.
        putRepay(13L, 1L, 3, 100);
        // This run for bill 1 ends today, yet the rows after today must also drop by 100.
        service.updateBillBalanceByBillDimConfig(null, Collections.singleton(1L), daysAgo(4), today, true);
        // 21 rows, days 15 to -5: 500 for days 6 to 4, 400 for days 3 to 0, then 450 less 100
        // gives 350 for days -1 to -3, and 400 less 100 gives 300 for days -4 and -5.
        assertEquals(expected(4, 1000, 5, 800, 3, 500, 4, 400, 3, 350, 2, 300), amounts(BALANCE, 1L));
    }

    @Test
    public void deleteRemovesTheChosenBillsBalancesInTheRangeOnly() {
        runTask();
        DeleteBillBalanceService delete = new DeleteBillBalanceService();
        // getSelector is called before process, as the host does.
        delete.getSelector();
        delete.process(load("fcs_billdimbalance").toArray(new DynamicObject[0]));
        assertEquals("without bill ids nothing is deleted", 16, balances(BALANCE).size());

        // Dates go in as yyyy-MM-dd text and the bill ids as text; the range covers days 2 and 1
        // only.
        delete.getOperationVariable().put("beginDate", DateUtils.formatString(daysAgo(2), "yyyy-MM-dd"));
        delete.getOperationVariable().put("endDate", DateUtils.formatString(daysAgo(1), "yyyy-MM-dd"));
        delete.getOperationVariable().put("billIds", "1");
        delete.process(load("fcs_billdimbalance").toArray(new DynamicObject[0]));
        List<Date> dates = balances(BALANCE).stream().map(b -> b.getDate("bizdate")).collect(Collectors.toList());
        // 16 rows less the two in the range; today's row lies outside it and stays.
        assertEquals(14, dates.size());
        assertTrue(!dates.contains(daysAgo(2)) && !dates.contains(daysAgo(1)) && dates.contains(today));
    }

    @Test
    public void savingUpdatesAMatchingRowDeletesItsDuplicateAndInsertsTheRest() {
        // A stored row for day 15 with a wrong amount, then a second stored row for the same bill
        // and day.
        DynamicObject first = balance(1L, 15, 5);
        save(first);
        save(balance(1L, 15, 6));
        runTask();
        List<DynamicObject> balances = balances(BALANCE);
        assertEquals(16, balances.size());
        // The first stored row keeps its key and takes the computed 1000, its duplicate is gone
        // and the other 15 days are inserted, 16 rows in all.
        assertEquals(first.getPkValue(), balances.get(0).getPkValue());
        assertEquals(new BigDecimal(1000), balances.get(0).getBigDecimal("amount"));
    }

    @Test
    public void invalidBalancesBeforeTheStartDateOrAfterAZeroBalanceAreDeleted() {
        // A zero row on day 16, the day before bill 1's drawdown, which the task removes.
        save(balance(1L, 16, 0));
        // Bill 2 is drawn 500 on day 15 and repaid in full on day 10; the stored zero rows on days
        // 10 and 8 test what follows a zero balance.
        putBill(2L, 15, 500);
        putRepay(21L, 2L, 10, 500);
        save(balance(2L, 10, 0));
        save(balance(2L, 8, 0));
        runTask();
        assertEquals(expected(4, 1000, 5, 800, 7, 500), amounts(BALANCE, 1L));
        // Bill 2 keeps days 15 to 11 at 500 and one zero row on day 10; the stored row for day 8
        // is deleted and no later rows are written.
        assertEquals(expected(5, 500, 1, 0), amounts(BALANCE, 2L));
    }

    @Test
    public void freezeAndThawMoveTheValidBalanceAndAnAccountFreezeZeroesIt() {
        // The target entity needs a freezebalance property for the billbalentry row below to map
        // onto.
        EntityMetadataCache.getDataEntityType("fcs_freezebalance").addProperty("freezebalance");
        DynamicObject setting = loanBalanceSetting(901L, "fcs_freezebalance");
        addRow(setting, "freezeentry", "fe_billentity", entity("fcs_loanfreeze"), "fe_srcbillprop", "loan",
                "fe_bizdateprop", "freezedate", "fe_amountprop", "amount", "fe_freezetypeprop", "freezetype");
        addRow(setting, "billbalentry", "be_balprop", "freezebalance", "be_balselprop", "freezebalance");
        // This clear drops what putLoan saved, setting 900 and both repayments, so only setting
        // 901 and the records below take part and amount stays 1000 on all 16 days.
        InMemoryStore.clear();
        save(setting);
        putBill(1L, 15, 1000);
        putFreeze(1L, 10, "amount_frozen", 300);
        putFreeze(1L, 5, "amount_thaw", 100);
        // An account freeze with amount 0 on day 2.
        putFreeze(1L, 2, "account_frozen", 0);
        runTask();
        List<DynamicObject> balances = balances("fcs_freezebalance");
        // Valid balance: 1000 on days 15 to 11, 700 after freezing 300 on day 10, 800 after the
        // 100 thaw on day 5, and 0 from the account freeze on day 2 on.
        assertEquals(expected(5, 1000, 5, 700, 3, 800, 3, 0), values(balances, "valibalance"));
        // Index 12 is day 3: 300 frozen less 100 thawed leaves 200 frozen.
        assertEquals(new BigDecimal(200), balances.get(12).getBigDecimal("freezebalance"));
        assertEquals(expected(16, 1000), values(balances, "amount"));
    }

    @Test
    public void aBalanceDateFieldOfAnotherNameOrdersTheRowsAndTheirEndDates() {
        // The balance date and end date land in baldate and balenddate, mapped by the two
        // billbalentry rows below.
        EntityMetadataCache.getDataEntityType("fcs_datedbalance").addProperty("baldate");
        EntityMetadataCache.getDataEntityType("fcs_datedbalance").addProperty("balenddate");
        DynamicObject setting = loanBalanceSetting(902L, "fcs_datedbalance");
        addRow(setting, "billbalentry", "be_balprop", "bizdate", "be_balselprop", "baldate");
        addRow(setting, "billbalentry", "be_balprop", "enddate", "be_balselprop", "balenddate");
        InMemoryStore.clear();
        save(setting);
        putBill(1L, 15, 1000);
        putRepay(11L, 1L, 11, 200);
        runTask();
        List<DynamicObject> balances = load("fcs_datedbalance");
        balances.sort(Comparator.comparing(b -> b.getDate("baldate")));
        // With only the 200 repayment here: days 15 to 12 at 1000, days 11 to 0 at 800.
        assertEquals(expected(4, 1000, 12, 800), values(balances, "amount"));
        // Each row's end date is the next row's balance date; the last row's end date is not
        // checked.
        for (int i = 0; i < balances.size() - 1; i++) {
            assertEquals(balances.get(i + 1).getDate("baldate"), balances.get(i).getDate("balenddate"));
        }
    }

    @Test
    public void everyAmountEntryOfASettingReachesTheBalances() {
        // Setting 900 is built again and re-saved with a second amount entry over fcs_loanfee,
        // linked by loan and dated by feedate.
        DynamicObject setting = loanBalanceSetting(900L, BALANCE);
        addRow(setting, "amountentry", "ae_billentity", entity("fcs_loanfee"), "ae_srcbillprop", "loan",
                "ae_bizdateprop", "feedate", "ae_amountprop", "amount", "ae_loansign", "debit");
        save(setting);
        // A 100 fee on day 3; as a debit entry it lowers the balance as a repayment does, giving
        // 400 for days 3 to 0.
        save(record("fcs_loanfee", "loan", 1L, "amount", 100, "feedate", daysAgo(3)));
        runTask();
        assertEquals(expected(4, 1000, 5, 800, 3, 500, 4, 400), amounts(BALANCE, 1L));
    }

    @Test
    public void aSettingRunAgainForALaterRangeKeepsItsEntryConditionsFree() {
        EntityMetadataCache.getDataEntityType("fcs_freezebalance").addProperty("freezebalance");
        DynamicObject setting = loanBalanceSetting(901L, "fcs_freezebalance");
        // A filter row of amount > 0, which every amount in this test passes.
        String positive = "{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\">\",\"value\":\"0\"}]}";
        setting.getDynamicObjectCollection("amountentry").get(0).set("ae_filter_tag", positive);
        addRow(setting, "freezeentry", "fe_billentity", entity("fcs_loanfreeze"), "fe_srcbillprop", "loan",
                "fe_bizdateprop", "freezedate", "fe_amountprop", "amount", "fe_freezetypeprop", "freezetype",
                "fe_filter_tag", positive);
        addRow(setting, "billbalentry", "be_balprop", "freezebalance", "be_balselprop", "freezebalance");
        putFreeze(1L, 10, "amount_frozen", 300);
        putFreeze(1L, 5, "amount_thaw", 100);
        // The setting is not saved; its config is built once and goes into both runs.
        BillDimBalanceConfig config = BillDimBalanceHelper.getBillDimBalanceConfig(setting);
        BillDimBalanceService service = new BillDimBalanceService();
        // The ranges meet between days 8 and 7, and whatever the first run does with the entries'
        // conditions must not narrow the second.
        service.updateBillBalance(BillDimBalanceParam.build(daysAgo(20), daysAgo(8), config));
        service.updateBillBalance(BillDimBalanceParam.build(daysAgo(7), today, config));
        List<DynamicObject> balances = balances("fcs_freezebalance");
        assertEquals(expected(4, 1000, 5, 800, 7, 500), values(balances, "amount"));
        // Valid balance: 1000 to day 12, 800 on day 11, 500 on days 10 to 7 after the 300 freeze,
        // 200 on day 6 after the 300 repayment, and 300 from day 5 after the 100 thaw.
        assertEquals(expected(4, 1000, 1, 800, 4, 500, 1, 200, 6, 300), values(balances, "valibalance"));
    }

    private void runTask() {
        // Runs the scheduled task with the current request context and an empty parameter map.
        new BillDimBalanceUpdateTask().execute(RequestContext.get(), new HashMap<>());
    }

    private void putBill(long id, int drawnDaysAgo, int amount) {
        // Bills carry org 10 and currency 1, as balance() does, so the hand-made rows match the
        // ones the task writes.
        save(record("fcs_loanbill", "id", id, "org", 10L, "currency", 1L, "amount", amount, "drawdate", daysAgo(drawnDaysAgo)));
    }

    /**
     * Repayments, like the freezes below, point at their bill through the loan field.
     */
    private void putRepay(long id, long loan, int daysAgo, int amount) {
        save(record("fcs_loanrepay", "id", id, "loan", loan, "amount", amount, "repaydate", daysAgo(daysAgo)));
    }

    private void putFreeze(long loan, int daysAgo, String type, int amount) {
        save(record("fcs_loanfreeze", "loan", loan, "amount", amount, "freezetype", type, "freezedate", daysAgo(daysAgo)));
    }

    private DynamicObject balance(long billId, int daysAgo, int amount) {
        return record(BALANCE, "billid", billId, "org", 10L, "currency", 1L, "bizdate", daysAgo(daysAgo),
                "amount", new BigDecimal(amount));
    }

    private Date daysAgo(int days) {
        // A negative count gives a day after today; the tests use daysAgo(-1) as tomorrow.
        return DateUtils.getLastDay(today, days);
    }

    /**
     * Integer amounts of one bill's rows, in the order balances lists them.
     */
    private static List<Integer> amounts(String balanceEntity, long billId) {
        return values(balances(balanceEntity).stream().filter(b -> b.getLong("billid") == billId)
                .collect(Collectors.toList()), "amount");
    }

    private static List<Integer> values(List<DynamicObject> balances, String prop) {
        // intValue drops any fraction, so the checks compare whole amounts.
        return balances.stream().map(b -> b.getBigDecimal(prop).intValue()).collect(Collectors.toList());
    }

    /** Pairs of (count, value): expected(2, 5, 1, 3) is [5, 5, 3]. */
    private static List<Integer> expected(int... countsAndValues) {
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < countsAndValues.length; i += 2) {
            values.addAll(Collections.nCopies(countsAndValues[i], countsAndValues[i + 1]));
        }
        return values;
    }

    private static DynamicObject last(List<DynamicObject> list) {
        return list.get(list.size() - 1);
    }
}
