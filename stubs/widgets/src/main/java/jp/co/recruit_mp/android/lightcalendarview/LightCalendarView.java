// Stand-in for LightCalendarView (jp.co.recruit_mp.android.lightcalendarview): a pager of month grids with month and date callbacks.
package jp.co.recruit_mp.android.lightcalendarview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

public class LightCalendarView extends ViewPager {

    public interface OnMonthSelected {
        void onMonthSelected(Date date, MonthView monthView);
    }

    public interface OnDateSelected {
        void onDateSelected(Date date);
    }

    final Map<WeekDay, Integer> weekDayFilterColors = new EnumMap<>(WeekDay.class);
    final Map<WeekDay, Integer> dayFilterColors = new EnumMap<>(WeekDay.class);
    private final SparseArray<MonthView> monthViews = new SparseArray<>();
    private Date monthFrom;
    private Date monthTo;
    private int selectedPage;
    private OnMonthSelected onMonthSelected;
    private OnDateSelected onDateSelected;

    public LightCalendarView(Context context) {
        this(context, null);
    }

    public LightCalendarView(Context context, AttributeSet attrs) {
        // Unlike the library's view, which reads its own styled XML attributes such as colors and
        // text sizes, this stub reads none of them and passes attrs on only to ViewPager.
        super(context, attrs);
        // Like the library: April of the current fiscal year to March of the next.
        Calendar c = Calendar.getInstance();
        int fiscalYear = c.get(Calendar.MONTH) >= Calendar.APRIL ? c.get(Calendar.YEAR) : c.get(Calendar.YEAR) - 1;
        c.set(fiscalYear, Calendar.APRIL, 1);
        monthFrom = c.getTime();
        c.set(fiscalYear + 1, Calendar.MARCH, 1);
        monthTo = c.getTime();
        setAdapter(new Adapter());
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectedPage = position;
                MonthView view = monthViews.get(position);
                if (view != null && onMonthSelected != null) onMonthSelected.onMonthSelected(dateFor(position), view);
            }
        });
        setCurrentItem(positionFor(new Date()));
    }

    public Date getMonthFrom() {
        return monthFrom;
    }

    public void setMonthFrom(Date monthFrom) {
        this.monthFrom = monthFrom;
        getAdapter().notifyDataSetChanged();
    }

    public Date getMonthTo() {
        return monthTo;
    }

    public void setMonthTo(Date monthTo) {
        this.monthTo = monthTo;
        getAdapter().notifyDataSetChanged();
    }

    public Date getMonthCurrent() {
        return dateFor(getCurrentItem());
    }

    public void setMonthCurrent(Date date) {
        setCurrentItem(positionFor(date));
    }

    public void setOnMonthSelected(OnMonthSelected listener) {
        onMonthSelected = listener;
    }

    public void setOnDateSelected(OnDateSelected listener) {
        onDateSelected = listener;
    }

    public void setWeekDayFilterColor(WeekDay weekDay, Integer color) {
        weekDayFilterColors.put(weekDay, color);
        refreshMonths();
    }

    public void setDayFilterColor(WeekDay weekDay, Integer color) {
        dayFilterColors.put(weekDay, color);
        refreshMonths();
    }

    private void refreshMonths() {
        for (int i = 0; i < monthViews.size(); i++) monthViews.valueAt(i).applyFilterColors();
    }

    void dateSelected(Date date) {
        if (onDateSelected != null) onDateSelected.onDateSelected(date);
    }

    private Date dateFor(int position) {
        Calendar c = Calendar.getInstance();
        c.setTime(monthFrom);
        c.add(Calendar.MONTH, position);
        return c.getTime();
    }

    private int positionFor(Date date) {
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        from.setTime(monthFrom);
        to.setTime(date);
        return (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
    }

    /** Wraps its height around the month views unless given an exact height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private class Adapter extends PagerAdapter {
        @Override
        public int getCount() {
            return Math.max(0, positionFor(monthTo) + 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MonthView view = new MonthView(getContext(), LightCalendarView.this, dateFor(position));
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            monthViews.put(position, view);
            if (position == selectedPage && onMonthSelected != null) onMonthSelected.onMonthSelected(dateFor(position), view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            if (monthViews.get(position) == object) monthViews.remove(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /** Every page is rebuilt when the range changes, so pages always show their own month. */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
