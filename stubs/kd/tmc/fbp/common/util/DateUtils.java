/*
 * Stand-in for the treasury library's date helpers, on java.util.Calendar and SimpleDateFormat in
 * the default time zone.
 */
package kd.tmc.fbp.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;

public class DateUtils {

    /**
     * The given day at 00:00:00.000; month runs from 1 to 12.
     */
    public static Date getAppointDay(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        return cal.getTime();
    }

    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /**
     * The same day at 00:00:00.000; null stays null.
     */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = toCalendar(date);
        clearTime(cal);
        return cal.getTime();
    }

    /**
     * n days later, keeping the time of day.
     */
    public static Date getNextDay(Date date, int n) {
        return add(date, Calendar.DAY_OF_MONTH, n);
    }

    /**
     * n days earlier, keeping the time of day.
     */
    public static Date getLastDay(Date date, int n) {
        return add(date, Calendar.DAY_OF_MONTH, -n);
    }

    public static Date getNextWeek(Date date, int n) {
        return add(date, Calendar.WEEK_OF_YEAR, n);
    }

    public static Date getNextMonth(Date date, int n) {
        return add(date, Calendar.MONTH, n);
    }

    /**
     * The Monday of the date's week, time cleared.
     */
    public static Date getFirstDayOfWeek(Date date) {
        Calendar cal = toCalendar(date);
        clearTime(cal);
        int daysSinceMonday = (cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
        cal.add(Calendar.DAY_OF_MONTH, -daysSinceMonday);
        return cal.getTime();
    }

    public static Date getFirstDayOfMonth(Date date) {
        Calendar cal = toCalendar(date);
        clearTime(cal);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * The start (00:00:00.000) of the date's day when isStart is TRUE, otherwise its end
     * (23:59:59.999).
     */
    public static Date getDataFormat(Date date, Boolean isStart) {
        if (date == null) {
            return null;
        }
        Calendar cal = toCalendar(date);
        clearTime(cal);
        if (!Boolean.TRUE.equals(isStart)) {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
        }
        return cal.getTime();
    }

    /**
     * The date as text in the pattern; null stays null.
     */
    public static String formatString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Parses the whole text strictly in the pattern; text that does not fit throws KDBizException.
     */
    public static Date stringToDate(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            throw new KDBizException("Date text '" + text + "' does not match pattern " + pattern + ".");
        }
        return date;
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = toCalendar(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    private static Calendar toCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    private static void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
