/*
 * Runs Robolectric tests of the events list and calendar in MainActivity against the test server
 * reached through Users and Stands. Each test logs in a new user in logIn, seeds events straight
 * through the server API with addEvent, then opens MainActivity on its events section with
 * openEvents and waits on views with until. The list tests read row titles through list and
 * titles. The calendar test finds the month on show and its day cells by walking the
 * LightCalendarView's children, reading each DayView's private date and accents fields by
 * reflection. The delete tests drive the long-press menu, then check what the server or screen
 * holds.
 */
package com.norvezo.wya.events

import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.Screens
import com.norvezo.wya.Stands
import com.norvezo.wya.Users
import com.norvezo.wya.Users.until
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.events.viewevents.ViewEventActivity
import jp.co.recruit_mp.android.lightcalendarview.LightCalendarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Events jobs 1-3: my events in a paged list, in a month calendar, and deleting one. */
@RunWith(RobolectricTestRunner::class)
class EventListTest {
    /**
     * The logged-in user for the running test, set anew by logIn before each test.
     */
    lateinit var me: Users.User

    @Before
    fun logIn() {
        // Stands.server is read before any user is signed up or logged in; the calendar test also
        // locks on this same object.
        Stands.server
        me = Users.signUp("Eve")
        Users.logIn(me)
    }

    /**
     * Posts an event straight to the server with a fixed time and place, without going through any
     * screen. Dates are MM-dd-yyyy. Leaving to at its default gives type single, while a different
     * to gives multiple, so from 04-01-2031 to 04-03-2031 is multiple. Members are sent by id. The
     * Users.call result is returned, but no caller here uses it.
     */
    private fun addEvent(by: Users.User, name: String, from: String, to: String = from, members: List<Users.User> = listOf()) =
        Users.call(by.token, "POST", "event/addEvent", mapOf("name" to name, "description" to "About $name", "fromDate" to from,
                "toDate" to to, "time" to "01:05 PM", "lattitude" to "12.5", "longitude" to "77.5",
                "type" to if (from == to) "single" else "multiple", "members" to members.map { it.id }))

    /**
     * setup and visible take the activity through creation and attach it to a window; clicking
     * clEvents shows the events section, and callers still wait for its data.
     */
    private fun openEvents(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        main.findViewById<View>(R.id.clEvents).performClick()
        return main
    }

    /**
     * Reads tvEventTitle from each row view that Screens.rows yields, in that order.
     */
    private fun titles(rv: RecyclerView) = Screens.rows(rv).map { Screens.text(it, R.id.tvEventTitle) }

    /**
     * Looked up again on every call, because the list may not exist yet while the section loads;
     * callers use ?. on it inside until for that reason.
     */
    private fun list(main: MainActivity) = main.findViewById<RecyclerView>(R.id.rvEventList)

    @Test
    fun listShowsMyEventsPageByPage() {
        // Twelve single-day parties on 03-01 to 03-12-2031 plus one three-day trip make 13 events,
        // more than the 10 on the first page.
        for (i in 1..12) addEvent(me, "Party %02d".format(i), "03-%02d-2031".format(i))
        addEvent(me, "Trip", "04-01-2031", "04-03-2031")
        val main = openEvents()
        until(what = "page 1") { list(main)?.adapter?.itemCount == 10 }
        val rv = list(main)
        // Party 01, the earliest date, is the first row.
        assertEquals("Party 01", titles(rv)[0])
        // Scrolling far past the end asks for the next page, which brings the last 3 events for 13
        // in all.
        rv.scrollBy(0, 100000)
        until(what = "page 2") { rv.adapter?.itemCount == 13 }
        rv.scrollToPosition(12)
        // The Screens.rows result is dropped; the call sits between the scroll and
        // findViewHolderForAdapterPosition, whose result is then taken with !!.
        Screens.rows(rv)
        val last = rv.findViewHolderForAdapterPosition(12)!!.itemView
        assertEquals("Trip", Screens.text(last, R.id.tvEventTitle))
        // A multi-day row shows both dates with upper-case month names, joined by "to".
        assertEquals("APR 01 2031 to APR 03 2031", Screens.text(last, R.id.tvEventDate))
    }

    @Test
    fun listAfterPagingAndReturningFromAnEventHoldsEachEventOnce() {
        for (i in 1..12) addEvent(me, "Party %02d".format(i), "03-%02d-2031".format(i))
        // The controller is kept so the activity can be taken through pause, stop and restart
        // later.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        val main = controller.get()
        main.findViewById<View>(R.id.clEvents).performClick()
        until(what = "page 1") { list(main)?.adapter?.itemCount == 10 }
        list(main).scrollBy(0, 100000)
        // Twelve events make a full first page of 10 and a second page of 2.
        until(what = "page 2") { list(main).adapter?.itemCount == 12 }
        Screens.rows(list(main))[0].findViewById<View>(R.id.llEvent).performClick()
        // Only the started intent is checked; ViewEventActivity itself is never built here.
        assertEquals(ViewEventActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        controller.pause().stop().restart().start().resume()
        // After the return the list starts again from page 1 with 10 rows, not 12 and not 22.
        until(what = "the reload") { list(main).adapter?.itemCount == 10 }
        // The sleep and the bare until give any late or repeated load time to land before the
        // count is checked once more.
        Thread.sleep(300)
        until { true }
        assertEquals(10, list(main).adapter!!.itemCount)
    }

    @Test
    fun listWithoutEventsSaysSo() {
        // No events are seeded, so only the empty-state text should appear.
        val main = openEvents()
        until(what = "the empty view") { main.findViewById<View>(R.id.tvNoEvent)?.visibility == View.VISIBLE }
    }

    @Test
    fun listKeepsItsEventsWhenALaterPageFails() {
        for (i in 1..12) addEvent(me, "Party %02d".format(i), "03-%02d-2031".format(i))
        val main = openEvents()
        until(what = "page 1") { list(main)?.adapter?.itemCount == 10 }
        // Swapping the stored token for one the server will not accept makes the page-2 request
        // fail, and the test waits for the session message.
        com.norvezo.wya.utils.PrefKeys.TOKEN = "ended"
        list(main).scrollBy(0, 100000)
        until(what = "the failure") { Screens.texts(main).contains("Your session has ended; please log in again") }
        // A failed later page must leave the loaded rows on show and the empty-state text hidden.
        assertEquals(View.VISIBLE, list(main).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tvNoEvent).visibility)
    }

    /**
     * Picks the child of the calendar whose first DayView falls in the same month and year as
     * monthCurrent, and throws AssertionError if none does. Each child must be a ViewGroup holding
     * at least one DayView, or the cast or days[0] fails.
     */
    private fun monthView(cal: LightCalendarView): ViewGroup {
        val month = Calendar.getInstance().apply { time = cal.monthCurrent }
        for (i in 0 until cal.childCount) {
            val v = cal.getChildAt(i) as ViewGroup
            val days = days(v)
            val first = Calendar.getInstance().apply { time = dateOf(days[0]) }
            if (first.get(Calendar.MONTH) == month.get(Calendar.MONTH) && first.get(Calendar.YEAR) == month.get(Calendar.YEAR)) return v
        }
        throw AssertionError("no month view")
    }

    /**
     * Walks the view tree depth first, in child order, collecting views whose class simple name is
     * DayView, so days come back in layout order.
     */
    private fun days(month: ViewGroup): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (v.javaClass.simpleName == "DayView") out.add(v)
            else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(month)
        return out
    }

    /**
     * getDeclaredField looks only at the view's own class, so the date field must be declared
     * there.
     */
    private fun dateOf(day: View) = day.javaClass.getDeclaredField("date").also { it.isAccessible = true }.get(day) as Date

    /**
     * Counts the entries in the private accents list; the calendar test takes this count as the
     * dots shown on that day.
     */
    private fun dots(day: View) = (day.javaClass.getDeclaredField("accents").also { it.isAccessible = true }.get(day) as List<*>).size

    /**
     * Matches a day cell by its text, taking the first in layout order; first throws
     * NoSuchElementException when no cell has that number.
     */
    private fun day(month: ViewGroup, n: Int) = days(month).first { (it as TextView).text == n.toString() }

    @Test
    fun calendarShowsDotsChangesMonthAndShowsADaysEvents() {
        val fmt = SimpleDateFormat("MM-dd-yyyy", Locale.US)
        val c = Calendar.getInstance()
        // Builds a MM-dd-yyyy date in the current month, or plusMonths later; for example on(5, 1)
        // is the 5th of next month.
        fun on(day: Int, plusMonths: Int = 0): String {
            val d = Calendar.getInstance(); d.set(Calendar.DAY_OF_MONTH, 1); d.add(Calendar.MONTH, plusMonths); d.set(Calendar.DAY_OF_MONTH, day)
            return fmt.format(d.time)
        }
        // Day 10 gets two events (Camp's first day and Dinner), days 3 and 11 get one each, and
        // one event falls next month.
        addEvent(me, "Lunch", on(3))
        addEvent(me, "Camp", on(10), on(11))
        addEvent(me, "Dinner", on(10))
        addEvent(me, "Next month", on(5, 1))
        val main = openEvents()
        until(what = "the pager") { main.findViewById<ViewPager>(R.id.viewpager) != null }
        // Page 1 of the pager holds the calendar.
        main.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        val events = { main.findViewById<RecyclerView>(R.id.rlCalendarEvent) }
        // Lunch, Camp and Dinner are this month's 3 events.
        until(what = "this month's events") { events()?.adapter?.itemCount == 3 }
        val cal = main.findViewById<LightCalendarView>(R.id.calendarView)
        // The first dots are awaited rather than asserted at once, because they show after the
        // list.
        until(what = "dots") { dots(day(monthView(cal), 10)) == 2 }
        assertEquals(1, dots(day(monthView(cal), 3)))
        assertEquals(1, dots(day(monthView(cal), 11)))
        assertEquals(0, dots(day(monthView(cal), 4)))
        // The header shows the full month name in the default locale.
        assertEquals(SimpleDateFormat("MMMM", Locale.getDefault()).format(c.time), (main.findViewById<TextView>(R.id.tvCurrentMonth)).text)

        // Tapping a day narrows the calendar's list to that day; multi-day Camp counts on both the
        // 10th and the 11th.
        day(monthView(cal), 10).performClick()
        until { true }
        assertEquals(listOf("Camp", "Dinner"), titles(events()))
        day(monthView(cal), 11).performClick()
        until { true }
        assertEquals(listOf("Camp"), titles(events()))

        synchronized(Stands.server) {
            // The server answers only after the second that the calendar waits before its first dots.
            main.findViewById<View>(R.id.ivRight).performClick()
            // The two idle seconds cover the calendar's one-second wait while the lock is still
            // held.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        until(what = "next month's events") { titles(events()) == listOf("Next month") }
        until(what = "next month's dots") { dots(day(monthView(cal), 5)) == 1 }
        // c moves to next month, so the header check expects that month's name.
        c.add(Calendar.MONTH, 1)
        assertEquals(SimpleDateFormat("MMMM", Locale.getDefault()).format(c.time), (main.findViewById<TextView>(R.id.tvCurrentMonth)).text)
    }

    /**
     * Long-presses a row, idles the main looper two seconds so the menu can appear, then taps the
     * delete item found on the activity.
     */
    private fun longPressDelete(main: MainActivity, row: View) {
        row.findViewById<View>(R.id.llEvent).performLongClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        main.findViewById<View>(R.id.menu_dialogs_action_delete).performClick()
    }

    @Test
    fun deleteMyEventByLongPress() {
        addEvent(me, "Party A", "03-01-2031")
        addEvent(me, "Party B", "03-02-2031")
        val main = openEvents()
        until(what = "the list") { list(main)?.adapter?.itemCount == 2 }
        longPressDelete(main, Screens.rows(list(main))[0])
        until(what = "the row to go") { list(main).adapter!!.itemCount == 1 }
        assertEquals(listOf("Party B"), titles(list(main)))
        // The server's own list is checked too, so the delete has to have reached it.
        val left = Users.call(me.token, "GET", "event/getEvents?page=1&limit=10")["events"].asJsonArray
        assertEquals(listOf("Party B"), left.map { it.asJsonObject["name"].asString })
    }

    @Test
    fun deletingSomeoneElsesEventIsRefused() {
        // Hal owns the event, and me only joins it as an invited friend.
        val host = Users.signUp("Hal")
        Users.befriend(host, me)
        // addEvent's result is ignored; the id comes from my invitation list, whose first entry is
        // the only invitation.
        val id = addEvent(host, "Hal's party", "03-01-2031", members = listOf(me)).let {
            Users.call(me.token, "GET", "event/getEventInvitations?page=1&limit=10")["events"].asJsonArray[0].asJsonObject["_id"].asString
        }
        // Status 1 accepts, so the event then shows in my list.
        Users.call(me.token, "POST", "event/respondEventRequest", mapOf("eventId" to id, "status" to "1"))
        val main = openEvents()
        until(what = "the list") { list(main)?.adapter?.itemCount == 1 }
        longPressDelete(main, Screens.rows(list(main))[0])
        // The refusal text is the app's string resource, and the row must stay.
        until(what = "the refusal") { Screens.texts(main).contains(main.getString(R.string.only_event_owner_can_delete_the_events)) }
        assertEquals(listOf("Hal's party"), titles(list(main)))
    }
}
