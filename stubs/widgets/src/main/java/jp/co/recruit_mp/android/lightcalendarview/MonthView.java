// Stand-in for LightCalendarView's MonthView (jp.co.recruit_mp.android.lightcalendarview): one month's grid of days with accents.
package jp.co.recruit_mp.android.lightcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.recruit_mp.android.lightcalendarview.accent.Accent;

public class MonthView extends LinearLayout {

    private static final int TEXT_COLOR = 0xDE000000;

    private final LightCalendarView owner;
    private final TextView[] weekDayViews = new TextView[7];
    private final List<DayView> days = new ArrayList<>();
    private DayView selected;

    MonthView(Context context, LightCalendarView owner, Date month) {
        super(context);
        this.owner = owner;
        setOrientation(VERTICAL);
        int cellHeight = (int) (40 * getResources().getDisplayMetrics().density);

        LinearLayout header = row();
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (WeekDay weekDay : WeekDay.values()) {
            TextView v = new TextView(context);
            v.setGravity(Gravity.CENTER);
            v.setText(names[weekDay.calendarDay()]);
            weekDayViews[weekDay.ordinal()] = v;
            header.addView(v, new LayoutParams(0, cellHeight, 1));
        }

        Calendar c = Calendar.getInstance();
        c.setTime(month);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int lead = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int count = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout week = null;
        for (int cell = 0; cell < lead + count || cell % 7 != 0; cell++) {
            if (cell % 7 == 0) week = row();
            if (cell < lead || cell >= lead + count) {
                week.addView(new TextView(context), new LayoutParams(0, cellHeight, 1));
                continue;
            }
            DayView day = new DayView(context, c.getTime(), WeekDay.of(c));
            day.setOnClickListener(v -> select((DayView) v));
            days.add(day);
            week.addView(day, new LayoutParams(0, cellHeight, 1));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        applyFilterColors();
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** Puts each date's accents under its day of this month; days not in the map lose theirs. */
    public void setAccents(Map<Date, ? extends Collection<? extends Accent>> accents) {
        Calendar c = Calendar.getInstance();
        for (DayView day : days) day.accents.clear();
        for (Map.Entry<Date, ? extends Collection<? extends Accent>> e : accents.entrySet()) {
            c.setTime(e.getKey());
            for (DayView day : days) {
                if (day.year == c.get(Calendar.YEAR) && day.dayOfYear == c.get(Calendar.DAY_OF_YEAR)) {
                    day.accents.addAll(e.getValue());
                }
            }
        }
        for (DayView day : days) day.invalidate();
    }

    void applyFilterColors() {
        for (WeekDay weekDay : WeekDay.values()) {
            Integer color = owner.weekDayFilterColors.get(weekDay);
            weekDayViews[weekDay.ordinal()].setTextColor(color != null ? color : TEXT_COLOR);
        }
        for (DayView day : days) {
            Integer color = owner.dayFilterColors.get(day.weekDay);
            day.setTextColor(color != null ? color : TEXT_COLOR);
        }
    }

    private void select(DayView day) {
        if (selected != null) selected.invalidate();
        selected = day;
        day.invalidate();
        owner.dateSelected(day.date);
    }

    private class DayView extends TextView {
        final Date date;
        final WeekDay weekDay;
        final int year, dayOfYear;
        final List<Accent> accents = new ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DayView(Context context, Date date, WeekDay weekDay) {
            super(context);
            this.date = date;
            this.weekDay = weekDay;
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            year = c.get(Calendar.YEAR);
            dayOfYear = c.get(Calendar.DAY_OF_YEAR);
            setGravity(Gravity.CENTER);
            setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            if (selected == this) {
                paint.setColor(Color.LTGRAY);
                canvas.drawCircle(cx, cy, Math.min(cx, cy) * 0.8f, paint);
            }
            super.onDraw(canvas);
            float total = 0;
            for (Accent a : accents) total += a.getWidth();
            float x = cx - total / 2f, y = getHeight() * 0.85f;
            paint.setColor(getCurrentTextColor());
            for (Accent a : accents) {
                a.draw(canvas, x + a.getWidth() / 2f, y, paint);
                x += a.getWidth();
            }
        }
    }
}
