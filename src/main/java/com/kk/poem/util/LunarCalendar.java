/*
 * Works from one Calendar day fixed at construction. get and getText map the public field
 * constants to this month's two entries of TERMS, whose days come from a per-term constant
 * formula. The lunar date comes from ICU's ChineseCalendar and is spelled out with the stem,
 * branch, month and day tables.
 */
package com.kk.poem.util;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;

/**
 * Today in the Chinese calendar, for the poem page header: the lunar date and this month's two
 * solar terms (the sectional term early in the month, the principal term later on).
 */
public class LunarCalendar {
    /** The sectional term (节) of this month: get gives its day of month, getText its name. */
    public static final int SECTIONAL_TERM = 804;
    /** The principal term (中气) of this month: get gives its day of month, getText its name. */
    public static final int PRINCIPLE_TERM = 805;
    /** The lunar date as text, e.g. "甲辰年正月初一". */
    public static final int LUNAR_DATE = 889;

    private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    private static final String MONTHS = "正二三四五六七八九十冬腊";
    private static final String[] TERMS = {"小寒", "大寒", "立春", "雨水", "惊蛰", "春分", "清明", "谷雨",
            "立夏", "小满", "芒种", "夏至", "小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降",
            "立冬", "小雪", "大雪", "冬至"};
    /** The terms' constants of the day formula for the years 2001-2099, in the order of TERMS. */
    private static final double[] TERM_C = {5.4055, 20.12, 3.87, 18.73, 5.63, 20.646, 4.81, 20.1,
            5.52, 21.04, 5.678, 21.37, 7.108, 22.83, 7.5, 23.13, 7.646, 23.042, 8.318, 23.438,
            7.438, 22.36, 7.18, 21.94};

    /**
     * Fixed at construction, so an instance kept past midnight goes on answering for its original
     * day.
     */
    private final Calendar day;

    public LunarCalendar() {
        this(Calendar.getInstance());
    }

    LunarCalendar(Calendar day) {
        this.day = day;
    }

    /** The day of month of the SECTIONAL_TERM or PRINCIPLE_TERM; -1 for other fields. */
    public int get(int field) {
        int term = termIndex(field);
        if (term < 0) {
            return -1;
        }
        int y = day.get(Calendar.YEAR) % 100;
        // Example: February 2024 with SECTIONAL_TERM gives term 2 (立春) and y = 24. Because term <
        // 4, leapDays = (24-1)/4 = 5. Then 24*0.2422 + 3.87 = 9.68, truncated to 9, minus 5 gives
        // day 4.
        int leapDays = term < 4 ? (y - 1) / 4 : y / 4;
        return (int) (y * 0.2422 + TERM_C[term]) - leapDays;
    }

    /** The name of the SECTIONAL_TERM or PRINCIPLE_TERM, or the LUNAR_DATE text. */
    public String getText(int field) {
        if (field == LUNAR_DATE) {
            ChineseCalendar lunar = new ChineseCalendar(day.getTime());
            // ChineseCalendar's YEAR runs 1-60 within the cycle, so cycleYear is 0-59. Example: 41
            // gives 40, stem 40%10 = 0 (甲) and branch 40%12 = 4 (辰), so 甲辰.
            int cycleYear = lunar.get(ChineseCalendar.YEAR) - 1;
            int date = lunar.get(ChineseCalendar.DAY_OF_MONTH);
            return "" + STEMS.charAt(cycleYear % 10) + BRANCHES.charAt(cycleYear % 12) + "年"
                    + (lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "")
                    + MONTHS.charAt(lunar.get(ChineseCalendar.MONTH)) + "月" + dayText(date);
        }
        int term = termIndex(field);
        return term < 0 ? null : TERMS[term];
    }

    private int termIndex(int field) {
        int month = day.get(Calendar.MONTH);
        if (field == SECTIONAL_TERM) {
            // Each Gregorian month holds two terms, so month m (0 for January) maps to TERMS[2m]
            // and TERMS[2m+1]: January gives 小寒 and 大寒.
            return month * 2;
        } else if (field == PRINCIPLE_TERM) {
            return month * 2 + 1;
        }
        return -1;
    }

    private static String dayText(int date) {
        String digits = "一二三四五六七八九十";
        if (date == 10) {
            return "初十";
        } else if (date == 20) {
            return "二十";
        } else if (date == 30) {
            return "三十";
        }
        // Days 1-9 get 初, 11-19 get 十 and 21-29 get 廿, so 15 gives 十五 and 23 gives 廿三. The round
        // days are handled above because date % 10 - 1 would be -1 for them.
        String tens = date < 10 ? "初" : date < 20 ? "十" : "廿";
        return tens + digits.charAt(date % 10 - 1);
    }
}
