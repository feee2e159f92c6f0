/*
 * Shows a month calendar with coloured dots on days that have events, and a list of the events on
 * a picked day, with data loaded through an EventList presenter. onResume asks for the current
 * month's events, and showUpdatedData takes each response. On the first response after a resume it
 * wires the calendar listeners, then splits multi-day events into one entry per day, shows the
 * list and redraws the dots. Picking a month sends a new request and schedules the dot drawing in
 * buildAccents. Picking a day filters the raw events of the last response into the list.
 */
package com.norvezo.wya.main.events

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.main.events.viewevents.EventListCalendarAdapter
import com.norvezo.wya.main.events.viewevents.ViewEventActivity
import com.norvezo.wya.model.DeleteEventModel
import com.norvezo.wya.model.EventListCalendarRequest
import com.norvezo.wya.model.EventListModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import de.hdodenhof.circleimageview.CircleImageView
import jp.co.recruit_mp.android.lightcalendarview.WeekDay
import jp.co.recruit_mp.android.lightcalendarview.accent.Accent
import jp.co.recruit_mp.android.lightcalendarview.accent.DotAccent
import kotlinx.android.synthetic.main.fragment_event_list_calendar.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class CalendarFragment : BaseFragment<EventList.View, EventList.Presenter>(), EventList.View {

    var TAG: String? = CalendarFragment::class.java.canonicalName
    private lateinit var eventListAdapter: EventListCalendarAdapter
    /**
     * Formats the month name shown in tvCurrentMonth; the other two formatters give request dates
     * (MM/dd/yyyy) and the day strings used to parse events and to key accents (dd-MM-yyyy).
     */
    val formatter = SimpleDateFormat("MMMM", Locale.getDefault())
    private val formatteServer = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
    val formatEventDate = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    /**
     * Holds the accent list of the day being grouped while the dots are built; a new list is
     * started whenever the day changes.
     */
    lateinit var newCollection: MutableList<Accent>
    lateinit var layoutManager: LinearLayoutManager
    /**
     * One entry per event day, so a three-day "multiple" event gives three entries; it is cleared
     * and refilled on each response.
     */
    var mppingDataEachDate: ArrayList<EventListModel.Event> = ArrayList()
    var mPresenter: EventList.Presenter = EventListPresenter()
    var mView: EventList.View = this
    private var totalPages = 1
    /**
     * Page 1 makes bindEventListing replace the adapter; any other value makes it append to the
     * existing one.
     */
    var currentPage = 1
    /**
     * Guards initCalendarView so it runs only on the first response after each onResume.
     */
    private var isInitialized = false
    /**
     * The unexpanded events of the last response; the day-selection filter reads them.
     */
    private var eventList: ArrayList<EventListModel.Event> = ArrayList()
    /** Draws the dots of the month shown last from mppingDataEachDate. */
    private var buildAccents: Runnable? = null


    override fun getLayoutId(): Int = R.layout.fragment_event_list_calendar

    /**
     * Tapping a row opens ViewEventActivity with the event's _id as "eventId" and a slide-in
     * animation; on pages after the first, rows are added to the existing adapter and the whole
     * list is notified.
     */
    private fun bindEventListing(events: ArrayList<EventListModel.Event>) {

        if (currentPage == 1) {
            Log.i(TAG, "eventListCalendar:$events")
            eventListAdapter = EventListCalendarAdapter(events, object : EventListCalendarAdapter.OnEventClick {
                override fun onClick(eventModel: EventListModel.Event) {
                    val intent = Intent(activity, ViewEventActivity::class.java)
                    intent.putExtra("eventId", eventModel._id)
                    startActivity(intent)
                    activity!!.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                }
            })
            rlCalendarEvent.adapter = eventListAdapter
        } else {
            eventListAdapter.addItems(items = events)
            eventListAdapter.notifyDataSetChanged()
        }

    }

    /**
     * Requests the current month from its first to its last day, so a 30-day month asks for days 1
     * to 30; when offline it shows a snackbar and sends no request.
     */
    private fun getEventList() {
        val calender = Calendar.getInstance()
        val minMinDate = getMaxMinDate(calender.getActualMinimum(Calendar.DATE), calender.get(Calendar.MONTH), calender.get(Calendar.YEAR))
        val maxMinDate = getMaxMinDate(calender.getActualMaximum(Calendar.DATE), calender.get(Calendar.MONTH), calender.get(Calendar.YEAR))

        val eventListReq = EventListCalendarRequest(sortedFromDate = minMinDate, sortedToDate = maxMinDate, sortedPage = currentPage.toString())
        if (Utility.isNetworkAvailable(activity!!)) {
            mPresenter.loadUpdatedData(activity!!, eventListReq)
        } else {
            (activity as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }
    }

    /**
     * Sets year, month and day on a fresh Calendar through the indexed set operator, keeping the
     * current time of day. The month is the 0-based Calendar value, but MM prints it 1-based, so
     * month index 0 prints as 01.
     */
    fun getMaxMinDate(getMinCurrentMonth: Int, month: Int, year: Int): String {
        val calender = Calendar.getInstance()
        calender[year, month] = getMinCurrentMonth
        return formatteServer.format(calender.time)
    }

    private fun initCalendarView() {
        var sortedEvents: List<EventListModel.Event>? = null

        val calender = Calendar.getInstance()
        // The first month shown is January of the current year.
        calender[Calendar.MONTH] = 0
        val start = calender.time
        calendarView.monthFrom = start
        val c = Calendar.getInstance()
        // A lenient Calendar carries month 40 over as 3 years plus 4 months, so the last month is
        // May three years ahead.
        c.set(Calendar.MONTH, 40)
        val end = c.time
        calendarView.monthTo = end
        // Reuses the calender object created above to find the chosen month's first and last day,
        // shows its name and asks the presenter for that range at currentPage.
        calendarView.setOnMonthSelected { date, monthView ->

            calender.time = date
            val minMinDate = getMaxMinDate(calender.getActualMinimum(Calendar.DATE), calender.get(Calendar.MONTH), calender.get(Calendar.YEAR))
            val maxMinDate = getMaxMinDate(calender.getActualMaximum(Calendar.DATE), calender.get(Calendar.MONTH), calender.get(Calendar.YEAR))
            tvCurrentMonth.text = formatter.format(date)
            val c = Calendar.getInstance()
            val eventListReq = if (c.time.month == date.month) {
                EventListCalendarRequest(sortedFromDate = minMinDate, sortedToDate = maxMinDate, sortedPage = currentPage.toString())
            } else {
                EventListCalendarRequest(sortedFromDate = minMinDate, sortedToDate = maxMinDate, sortedPage = currentPage.toString())
            }
            mPresenter.loadUpdatedData(activity!!, eventListReq)

            Log.i(TAG, "onMonthSelected")
            // After 1000 ms the accents are built from whatever mppingDataEachDate holds at that
            // moment. showUpdatedData refills that list when a response arrives and builds them
            // again from it. The activity check skips the work if the fragment has been detached.
            Handler().postDelayed(Runnable {
                if (activity != null) {
                    val dateCalendar = Calendar.getInstance()
                    // Sets each event's calendarDate to the year, month and day of its fromDate,
                    // so events of one day share the same calendarDate.
                    sortedEvents = mppingDataEachDate.map { event ->
                        val cal = Calendar.getInstance()
                        cal.time = Utility.convertStrDate(event.fromDate!!)
                        dateCalendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
                        val eventDate = dateCalendar.time
                        event.calendarDate = eventDate
                        event
                    }
                    Collections.sort(sortedEvents, CompareCalendarDate)

                    // Consecutive events with the same key share one accent list
                    val accents = LinkedHashMap<Date, List<Accent>>()
                    newCollection = arrayListOf()
                    for (item in sortedEvents!!) {
                        val dotColor = if (PrefrenceHelper(activity!!).getValueString("user_id") == item.creator) {
                            DotAccent(7f, ContextCompat.getColor(calendarView.context, R.color.color_event_creator), key = formatEventDate.format(item.calendarDate))
                        } else {
                            DotAccent(7f, ContextCompat.getColor(calendarView.context, R.color.btnColor), key = formatEventDate.format(item.calendarDate))
                        }
                        // Only element 0 is compared, since every element of a list has the same
                        // key. Because one list object is stored under each date, dots added later
                        // for that day still show in the map.
                        if (newCollection.isNotEmpty() && newCollection[0].key != dotColor.key) {
                            newCollection = arrayListOf()
                            newCollection.clear()
                        }
                        newCollection.add(dotColor)
                        accents[item.calendarDate!!] = newCollection
                    }
                    monthView.setAccents(accents)
                }
            }.also { buildAccents = it }, 1000)


        }
        // Formatting then parsing drops the time of day from the picked date, so it can be
        // compared with parsed event dates. A "multiple" event matches when the day lies between
        // fromDate and toDate, both ends included; any other event matches only on its toDate.
        // With no match, page 1 shows an empty list.
        calendarView.setOnDateSelected { date ->
            val selected = formatEventDate.parse(formatEventDate.format(date))
            val tmp = arrayListOf<EventListModel.Event>()
            eventList.forEach { event ->
                val start = formatEventDate.parse(event!!.fromDate)
                val end = formatEventDate.parse(event.toDate)

                val match = when (event.type) {
                    "multiple" -> (selected.after(start) || selected == start) && (selected.before(end) || selected == end)
                    else -> selected == end
                }

                if (match) tmp += event
            }
            bindEventListing(tmp)
        }

    }


    /**
     * Returns every day from startDate to endDate, both included: a start on the 10th and an end
     * on the 12th give three dates. An end before the start gives an empty list.
     */
    fun getDatesBetweenMultiDayEvent(startDate: Date, endDate: Date): List<Date> {
        val dates = ArrayList<Date>()
        val calendar = GregorianCalendar()
        calendar.time = startDate

        val endCalendar = GregorianCalendar()
        endCalendar.time = endDate

        while (calendar.before(endCalendar) || calendar == endCalendar) {
            val result = calendar.time
            dates.add(result)
            calendar.add(Calendar.DATE, 1)
        }
        return dates
    }


    /**
     * Resetting isInitialized makes the next response run initCalendarView again, which sets the
     * listeners again and moves the calendar back to today.
     */
    override fun onResume() {
        super.onResume()
        isInitialized = false
        getEventList()
    }

    /**
     * Attaches the presenter before any request can be sent, greys Sundays, shows the current
     * month's name and makes the arrow buttons step one month back or forward.
     */
    override fun initViews2(bundle: Bundle?, view: View) {
        mPresenter.attachView(mView)
        setHasOptionsMenu(true)
        calendarView.offscreenPageLimit = 0
        calendarView.setWeekDayFilterColor(WeekDay.SUNDAY, Color.GRAY)
        calendarView.setDayFilterColor(WeekDay.SUNDAY, Color.GRAY)
        tvCurrentMonth.text = formatter.format(calendarView.monthCurrent)

        layoutManager = LinearLayoutManager(activity)
        rlCalendarEvent.layoutManager = layoutManager
        rlCalendarEvent!!.itemAnimator = DefaultItemAnimator()
        scrollView.isFocusableInTouchMode = true
        scrollView.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        ivRight.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setDynamicMonth(true)
            }
        })
        ivLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setDynamicMonth(false)
            }
        })
    }

    /**
     * Adding or taking one month rolls the year when needed, so December plus one becomes January
     * of the next year.
     */
    private fun setDynamicMonth(isIncreas: Boolean) {
        calendarView.refreshDrawableState()
        val c = Calendar.getInstance()
        c.time = calendarView.monthCurrent
        if (isIncreas) {
            c.add(Calendar.MONTH, 1)
        } else {
            c.add(Calendar.MONTH, -1)
        }
        val date = c.time
        calendarView.monthCurrent = date

    }

    override fun error(message: String?) {

    }


    /**
     * Nothing runs once the fragment is detached. A null pagination, totalPages or events list
     * throws here.
     */
    override fun showUpdatedData(eventListModel: EventListModel) {
        if (activity != null) {
            val pagination = eventListModel.pagination!!
            totalPages = pagination.totalPages!!
            if (mppingDataEachDate.isNotEmpty()) {
                mppingDataEachDate.clear()
            }
            if (eventListModel.events!!.isNotEmpty()) {
                eventListModel.events!!.map {
                    // A "multiple" event is copied once per day it covers, with fromDate set to
                    // that day and toDate kept. Only the fields set below are copied into each
                    // entry.
                    if (it!!.type == "multiple") {
                        val startDate = formatEventDate.parse(it.fromDate)
                        val endDate = formatEventDate.parse(it.toDate)
                        val eventsDates = getDatesBetweenMultiDayEvent(startDate, endDate)
                        eventsDates.forEach { dates ->
                            var eventsModel = EventListModel.Event()
                            eventsModel.name = it.name
                            eventsModel._id = it._id
                            eventsModel.creator = it.creator
                            eventsModel.fromDate = formatEventDate.format(dates)
                            eventsModel.lattitude = it.lattitude
                            eventsModel.longitude = it.longitude
                            eventsModel.toDate = it.toDate
                            eventsModel.type = it.type
                            mppingDataEachDate.add(eventsModel)
                        }
                    } else {
                        mppingDataEachDate.add(it)
                    }
                }
            }
            // On the first response after a resume the listeners are set up and the calendar moves
            // to today.
            if (!isInitialized) {
                val c = Calendar.getInstance()
                val today = c.time
                initCalendarView()

                isInitialized = true
                calendarView.invalidate()
                calendarView.refreshDrawableState()
                calendarView.monthCurrent = today
            }
            // The list and the day filter use the raw events, while the dots use the per-day
            // entries.
            eventList = eventListModel.events!!
            bindEventListing(eventListModel.events!!)
            // Runs the dot drawing of the month shown last again, now on the new data; before any
            // month has been chosen it is null and nothing is drawn.
            buildAccents?.run()
            ProgressUtil.dismiss()
        }
    }

    override fun showUpdatedData(deleteEventModel: DeleteEventModel) {

    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG, "respondInviteModel:$respondInviteModel")
    }

    /**
     * The snackbar is shown only while the fragment is attached to a BaseActivity.
     */
    override fun showMessage(msg: String) {
        if (activity != null) {
            (activity as BaseActivity<*, *>).showSnackbar(msg)
        }
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun bindToolbarViews(title: TextView, subtitle: TextView?, ivNotification: ImageView, ivSearch: ImageView, ivAdd: ImageView, relativeProfile: RelativeLayout?, circleImageProfile: CircleImageView?, calenderMessage: TextView?
    ) {

    }


}
