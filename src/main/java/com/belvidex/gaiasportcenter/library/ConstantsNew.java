package com.belvidex.gaiasportcenter.library;

import java.util.Calendar;
import java.util.Date;

public class ConstantsNew {

    /**
     * True when date falls between ini and fin, both days included. Mode 1 takes date as a start
     * date, at the start of its day; mode 2 as an end date, at the end of its day.
     */
    public static boolean checkIfDateIsBetweenDates(Date date, Date ini, Date fin, int mode) {
        Date day = dayBoundary(date, mode == 2);
        return !day.before(dayBoundary(ini, false)) && !day.after(dayBoundary(fin, true));
    }

    private static Date dayBoundary(Date date, boolean end) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, end ? 23 : 0);
        calendar.set(Calendar.MINUTE, end ? 59 : 0);
        calendar.set(Calendar.SECOND, end ? 59 : 0);
        calendar.set(Calendar.MILLISECOND, end ? 999 : 0);
        return calendar.getTime();
    }
}
