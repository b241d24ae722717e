/*
 * Checks two parts of BillDimBalanceHelper: the business dates it generates for each creation
 * cycle, and how a balance-setting record is read into a BillDimBalanceConfig. The setting is
 * built with ExampleHost's helpers under id 902, then extended with dimension, filter and
 * balance-mapping fields.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import static kd.tmc.fcs.example.ExampleHost.addRow;
import static kd.tmc.fcs.example.ExampleHost.loanBalanceSetting;
import static kd.tmc.fcs.example.ExampleHost.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fcs.business.opservice.billbalance.config.BalanceMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;
import kd.tmc.fcs.common.enums.CreateBalCycleEnum;

public class BillDimBalanceHelperTest {

    @Test
    public void datesByCycleStartOnOrAfterTheBeginDateAndStopBeforeTheEndDate() {
        Date begin = day(2026, 1, 15), end = day(2026, 4, 10);
        // The month cycle gives the first of each month on or after 15 Jan: Jan 1 falls before the
        // begin date, so the dates start at Feb 1 and run to Apr 1.
        assertEquals(Arrays.asList(day(2026, 2, 1), day(2026, 3, 1), day(2026, 4, 1)), dates(begin, end, CreateBalCycleEnum.MONTH));
        List<Date> mondays = dates(begin, end, CreateBalCycleEnum.WEEK);
        // The week cycle gives Mondays: from 19 Jan to 6 Apr, stepping 7 days, is 12 dates.
        assertEquals(12, mondays.size());
        assertEquals(day(2026, 1, 19), mondays.get(0));
        assertEquals(day(2026, 4, 6), mondays.get(11));
        assertEquals(Arrays.asList(day(2026, 1, 15), day(2026, 1, 16), day(2026, 1, 17)),
                dates(begin, day(2026, 1, 18), CreateBalCycleEnum.DAY));
        // The amount cycle yields only the begin date, whatever the end date.
        assertEquals(Collections.singletonList(begin), dates(begin, end, CreateBalCycleEnum.AMOUNT));
        // The end date is exclusive, so an equal begin and end give no dates at all.
        assertTrue(dates(end, end, CreateBalCycleEnum.DAY).isEmpty());
    }

    @Test
    public void settingRecordIsReadIntoItsConfig() {
        DynamicObject setting = loanBalanceSetting(902L, "fcs_loanbalance");
        setting.set("dimenprops", ",dept,project,");
        setting.set("billfilter_tag", "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":\"C\"}]}");
        // bizdate matches a BillBalanceMapEnum value, so it overrides the default balance field;
        // costcenter matches none, so it becomes a dimension mapping instead.
        addRow(setting, "billbalentry", "be_balprop", "bizdate", "be_balselprop", "baldate");
        addRow(setting, "billbalentry", "be_balprop", "costcenter", "be_balselprop", "balcostcenter");
        BillDimBalanceConfig config = BillDimBalanceHelper.getBillDimBalanceConfig(setting);

        assertEquals(Arrays.asList("dept", "project"), config.getDimenProps());
        assertEquals("fcs_loanbill", config.getBillEntity());
        assertEquals("drawdate", config.getStartDateProp());
        assertEquals("debit", config.getAmountEntry().get(0).getLoanSign());
        assertEquals("fcs_loanrepay", config.getAmountEntry().get(0).getBillEntity());
        assertEquals("drawdate", config.getInitAmountEntry().get(0).getBizDateProp());
        BalanceMapConfig balanceMap = config.getBillBalConfig();
        assertEquals("baldate", balanceMap.getBizDateProp());
        // Amount has no mapping row, so it keeps its default field.
        assertEquals("amount", balanceMap.getAmountProp());
        assertEquals(Collections.singletonMap("costcenter", "balcostcenter"), balanceMap.getDimenProps());
        assertTrue(config.getCondition().test(record("fcs_loanbill", "billstatus", "C")));
        assertFalse(config.getCondition().test(record("fcs_loanbill", "billstatus", "A")));

        // Empty pieces between the commas are dropped, so ",," gives no dimensions.
        setting.set("dimenprops", ",,");
        assertTrue(BillDimBalanceHelper.getBillDimBalanceConfig(setting).getDimenProps().isEmpty());
    }

    private static List<Date> dates(Date begin, Date end, CreateBalCycleEnum cycle) {
        // The assertions compare lists in order, so they rely on the map's keys coming out in date
        // order.
        return new ArrayList<>(BillDimBalanceHelper.getBizDatesByCreateCycle(begin, end, cycle).keySet());
    }

    private static Date day(int year, int month, int day) {
        // Months are written from 1 here, as the cycle assertions read them.
        return DateUtils.getAppointDay(year, month, day);
    }
}
