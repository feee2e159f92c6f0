// Stand-in for LightCalendarView's WeekDay (jp.co.recruit_mp.android.lightcalendarview): the days of the week, Sunday first.
package jp.co.recruit_mp.android.lightcalendarview;

import java.util.Calendar;

public enum WeekDay {
    SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;

    /** The Calendar.DAY_OF_WEEK value (SUNDAY = 1). */
    int calendarDay() {
        return ordinal() + Calendar.SUNDAY;
    }

    static WeekDay of(Calendar c) {
        return values()[c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
    }
}
