/*
 * Checks LunarCalendar on fixed days: the lunar date text, a leap month, and the numeric and text
 * forms of the sectional and principal terms. Each date is built at local noon through a helper.
 */
package com.kk.poem.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LunarCalendarTest {

    /**
     * The helper sets the month from 1, subtracting one because Calendar months start at 0.
     */
    private static LunarCalendar on(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Noon keeps the day clear of midnight edges.
        calendar.set(year, month - 1, day, 12, 0, 0);
        return new LunarCalendar(calendar);
    }

    @Test
    public void lunarDateAndSolarTermsOfKnownDays() {
        LunarCalendar newYear = on(2024, 2, 10);
        assertEquals("甲辰年正月初一", newYear.getText(LunarCalendar.LUNAR_DATE));
        assertEquals(4, newYear.get(LunarCalendar.SECTIONAL_TERM));
        assertEquals("立春", newYear.getText(LunarCalendar.SECTIONAL_TERM));
        assertEquals(19, newYear.get(LunarCalendar.PRINCIPLE_TERM));
        assertEquals("雨水", newYear.getText(LunarCalendar.PRINCIPLE_TERM));

        LunarCalendar leapMonth = on(2023, 3, 22);
        // The leap month shows up as 闰 before the month name.
        assertEquals("癸卯年闰二月初一", leapMonth.getText(LunarCalendar.LUNAR_DATE));
        LunarCalendar winter = on(2025, 12, 21);
        assertEquals(21, winter.get(LunarCalendar.PRINCIPLE_TERM));
        assertEquals("冬至", winter.getText(LunarCalendar.PRINCIPLE_TERM));
    }
}
