/*
 * Runs Robolectric tests of the event detail, create, edit, participant picker and invitation
 * screens against the test server through Users. logIn signs up four users and makes the three
 * others friends of Eve, who is logged in, so the picker lists exactly three friends. addEvent
 * seeds events through the API and returns the new id, and detail and memberNames check what the
 * server stored. opened builds each screen a caller starts from that caller's next started intent.
 * pickPlace and pickParticipants hand the child's result back with receiveResult, as Android would
 * deliver it.
 */
package com.norvezo.wya.events

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.location.places.ui.PlaceAutocompleteActivity
import com.norvezo.wya.R
import com.norvezo.wya.Screens
import com.norvezo.wya.Stands
import com.norvezo.wya.Users
import com.norvezo.wya.Users.until
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.events.createevent.CreateEventActivity
import com.norvezo.wya.main.events.createevent.addparticipants.AddParticipantsActivity
import com.norvezo.wya.main.events.editevent.EditEventActivity
import com.norvezo.wya.main.events.eventinvitation.EventInvitationActivity
import com.norvezo.wya.main.events.viewevents.ViewEventActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Events jobs 4-8: see, create, pick participants, edit, answer invitations. */
@RunWith(RobolectricTestRunner::class)
class EventScreensTest {
    /**
     * Eve, the user who is logged in; ann, bob and cy are her friends.
     */
    lateinit var me: Users.User
    lateinit var ann: Users.User
    lateinit var bob: Users.User
    lateinit var cy: Users.User

    @Before
    fun logIn() {
        Stands.server
        me = Users.signUp("Eve")
        ann = Users.signUp("Ann")
        bob = Users.signUp("Bob")
        cy = Users.signUp("Cy")
        // Each befriend pairs one friend with me, which gives the picker its three rows.
        for (f in listOf(ann, bob, cy)) Users.befriend(f, me)
        Users.logIn(me)
    }

    /**
     * Creates a single-day event, then finds it by name in the creator's first page of ten, taking
     * the last match, so a repeated name resolves to the last one listed; last throws when no
     * match is on that page.
     */
    private fun addEvent(by: Users.User, name: String, from: String, members: List<Users.User>): String {
        Users.call(by.token, "POST", "event/addEvent", mapOf("name" to name, "description" to "About $name", "fromDate" to from,
                "toDate" to from, "time" to "01:05 PM", "lattitude" to "12.5", "longitude" to "77.5", "type" to "single",
                "members" to members.map { it.id }))
        return Users.call(by.token, "GET", "event/getEvents?page=1&limit=10")["events"].asJsonArray
                .map { it.asJsonObject }.last { it["name"].asString == name }["_id"].asString
    }

    /**
     * Returns the first element of eventData for the given event as that user sees it.
     */
    private fun detail(by: Users.User, id: String) = Users.call(by.token, "GET", "event/getEventDetail/$id")["eventData"].asJsonArray[0].asJsonObject

    /**
     * Sorted, so the assertions do not depend on the server's order.
     */
    private fun memberNames(by: Users.User, id: String) = detail(by, id)["members"].asJsonArray.map { it.asJsonObject["name"].asString }.sorted()

    /**
     * The status goes as a string; the tests use "1" to accept and "-1" to decline.
     */
    private fun answer(who: Users.User, eventId: String, status: String) =
        Users.call(who.token, "POST", "event/respondEventRequest", mapOf("eventId" to eventId, "status" to status))

    private fun openEvents(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        main.findViewById<View>(R.id.clEvents).performClick()
        return main
    }

    /** Opens the activity the caller just started, as Android would. */
    private fun <T : Activity> opened(caller: Activity, type: Class<T>): Pair<T, Intent> {
        // nextStartedActivity takes the intent off the shadow's queue, so each started screen is
        // opened only once.
        val intent = shadowOf(caller).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        // The intent is returned as well, so the caller can pair the child's result with it in
        // receiveResult.
        return Robolectric.buildActivity(type, intent).setup().visible().get() to intent
    }

    /**
     * Opens the place picker from etLocation, types text into its edit field, presses button1, and
     * hands the picker's result code and data back to the screen.
     */
    private fun pickPlace(screen: Activity, text: String) {
        screen.findViewById<View>(R.id.etLocation).performClick()
        val (place, intent) = opened(screen, PlaceAutocompleteActivity::class.java)
        place.findViewById<EditText>(android.R.id.edit).setText(text)
        place.findViewById<View>(android.R.id.button1).performClick()
        shadowOf(screen).receiveResult(intent, shadowOf(place).resultCode, shadowOf(place).resultIntent)
    }

    /**
     * month is zero-based as in DatePickerDialog, so 2031, 4, 20 is 20 May 2031; returns only
     * after the dialog has closed.
     */
    private fun pickDate(field: View, year: Int, month: Int, day: Int) {
        field.performClick()
        // The click must have shown a DatePickerDialog, or the cast fails.
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(year, month, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { !dialog.isShowing }
    }

    private fun participantRows(picker: Activity) = Screens.rows(picker.findViewById<RecyclerView>(R.id.rvEventParticipants))

    private fun name(row: View) = Screens.text(row, R.id.chkTextParticipantName)

    private fun tapDone(picker: Activity) {
        // Lets pending work on the main looper run for two seconds before Done is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        picker.findViewById<View>(R.id.tvDone).performClick()
    }

    /** Opens the participant picker from the screen, ticks these friends and taps Done. */
    private fun pickParticipants(screen: Activity, vararg names: String) {
        screen.findViewById<View>(R.id.llAddParticipant).performClick()
        val (picker, intent) = opened(screen, AddParticipantsActivity::class.java)
        // Waits for all three friends, so no named row is missed when ticking.
        until(what = "friends") { picker.findViewById<RecyclerView>(R.id.rvEventParticipants).adapter?.itemCount == 3 }
        // Ticks each listed name by clicking its checkbox; rows for other names are left as they
        // are.
        for (row in participantRows(picker)) if (name(row) in names) row.findViewById<View>(R.id.chkTextParticipantName).performClick()
        tapDone(picker)
        shadowOf(screen).receiveResult(intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun viewEventShowsItsDetailsAndParticipants() {
        val dee = Users.signUp("Dee")
        Users.befriend(dee, me)
        // Dee is a fourth friend, so four users are invited.
        val id = addEvent(me, "Picnic", "05-20-2031", listOf(ann, bob, cy, dee))
        val evId = id
        // Ann accepts and Bob declines.
        answer(ann, evId, "1")
        answer(bob, evId, "-1")
        val main = openEvents()
        until(what = "the list") { main.findViewById<RecyclerView>(R.id.rvEventList)?.adapter?.itemCount == 1 }
        Screens.rows(main.findViewById(R.id.rvEventList))[0].findViewById<View>(R.id.llEvent).performClick()
        val (view, _) = opened(main, ViewEventActivity::class.java)
        until(what = "the event") { view.findViewById<TextView>(R.id.tvViewEventName).text == "Picnic" }
        // The date shows as addEvent stored it, month first.
        assertEquals("05-20-2031", view.findViewById<TextView>(R.id.tvDate).text.toString())
        assertEquals("01:05 PM", view.findViewById<TextView>(R.id.tvTime).text.toString())
        assertEquals("About Picnic", view.findViewById<TextView>(R.id.tvViewEventDescription).text.toString())
        // Bob declined: Ann (going), Cy and Dee (invited) are the participants.
        assertEquals(listOf("A", "C", "D"), listOf(R.id.txtFirstLetterParticipantOneV, R.id.txtFirstLetterParticipantTwoV,
                R.id.txtFirstLetterParticipantThreeV).map { view.findViewById<TextView>(it).text.toString() })
        // tvDone shows because me owns this event.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tvDone).visibility)
        view.findViewById<View>(R.id.tvAddress).performClick()
        // Tapping the address starts a geo intent built from the stored coordinates 12.5 and 77.5.
        assertTrue(shadowOf(view).nextStartedActivity.data.toString().startsWith("geo:12.5,77.5"))
    }

    @Test
    fun viewEventOfAnotherUserHasNoEditAndCountsExtraParticipants() {
        val dee = Users.signUp("Dee")
        Users.befriend(dee, ann)
        for (f in listOf(bob, cy)) Users.befriend(f, ann)
        // Four invitees with three letter slots leave one over, shown as +1.
        val id = addEvent(ann, "Ann's party", "05-20-2031", listOf(me, bob, cy, dee))
        // Built straight from an intent carrying eventId, without going through the list.
        val view = Robolectric.buildActivity(ViewEventActivity::class.java, Intent().putExtra("eventId", id)).setup().visible().get()
        until(what = "the event") { view.findViewById<TextView>(R.id.tvViewEventName).text == "Ann's party" }
        // The edit button is hidden for an event that me does not own.
        assertEquals(View.GONE, view.findViewById<View>(R.id.tvDone).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.llAddParticipantV).visibility)
        assertEquals("+1", view.findViewById<TextView>(R.id.txtPlusParticipant).text.toString())
    }

    @Test
    fun viewEventWithoutAGeocoderAnswerStillShows() {
        val id = addEvent(me, "Picnic", "05-20-2031", listOf())
        val view = Robolectric.buildActivity(ViewEventActivity::class.java, Intent().putExtra("eventId", id)).setup().visible().get()
        until(what = "the event") { view.findViewById<TextView>(R.id.tvViewEventName).text == "Picnic" }
        // With no geocoder answer the address stays empty, but the rest of the screen still loads.
        assertEquals("", view.findViewById<TextView>(R.id.tvAddress).text.toString())
        // No one was invited, so the no-member text shows.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.txtNoMember).visibility)
    }

    private fun openCreate(): CreateEventActivity {
        val main = openEvents()
        // ivAdd is awaited before the tap, since it only becomes visible once the events section
        // is up.
        until(what = "the add button") { main.findViewById<View>(R.id.ivAdd)?.visibility == View.VISIBLE }
        main.findViewById<View>(R.id.ivAdd).performClick()
        return opened(main, CreateEventActivity::class.java).first
    }

    @Test
    fun createOneDayEventWithPlaceTimeAndParticipants() {
        val create = openCreate()
        create.findViewById<EditText>(R.id.etEventName).setText("Picnic")
        pickPlace(create, "Central Park")
        create.findViewById<EditText>(R.id.etEventDescription).setText("Bring food")
        // Month 4 is May, so this is 20 May 2031.
        pickDate(create.findViewById(R.id.etEventDate), 2031, 4, 20)
        create.findViewById<View>(R.id.etTime).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(13, 5); getButton(DialogInterface.BUTTON_POSITIVE).performClick(); until { !isShowing } }
        // Ann and Cy are ticked and Bob is left out.
        pickParticipants(create, "Ann", "Cy")
        create.findViewById<View>(R.id.tvCreateEvent).performClick()
        until(what = "the screen to close") { create.isFinishing }
        val event = Users.call(me.token, "GET", "event/getEvents?page=1&limit=10")["events"].asJsonArray[0].asJsonObject
        assertEquals("Picnic", event["name"].asString)
        // The form's date is stored day first, so 20 May is 20-05-2031, while addEvent's seeds are
        // month first.
        assertEquals("20-05-2031", event["fromDate"].asString)
        assertEquals("20-05-2031", event["toDate"].asString)
        val d = detail(me, event["_id"].asString)
        assertEquals("01:05 PM", d["time"].asString)
        assertEquals(listOf("Ann", "Cy"), memberNames(me, event["_id"].asString))
    }

    @Test
    fun createSpanEventSavesBothDays() {
        val create = openCreate()
        create.findViewById<EditText>(R.id.etEventName).setText("Camp")
        pickPlace(create, "Lake")
        create.findViewById<EditText>(R.id.etEventDescription).setText("Tents")
        // btnMultiDay brings up the From and To fields that are picked next.
        create.findViewById<View>(R.id.btnMultiDay).performClick()
        // Month 6 is July, so the span is 1 to 3 July 2031.
        pickDate(create.findViewById(R.id.etFrom), 2031, 6, 1)
        pickDate(create.findViewById(R.id.etTo), 2031, 6, 3)
        create.findViewById<View>(R.id.tvCreateEvent).performClick()
        until(what = "the screen to close") { create.isFinishing }
        val event = Users.call(me.token, "GET", "event/getEvents?page=1&limit=10")["events"].asJsonArray[0].asJsonObject
        // Stored day first, as 01-07-2031 to 03-07-2031, with type multiple.
        assertEquals(listOf("01-07-2031", "03-07-2031", "multiple"), listOf(event["fromDate"].asString, event["toDate"].asString, event["type"].asString))
    }

    @Test
    fun createWithoutNameShowsTheNameError() {
        val create = openCreate()
        pickPlace(create, "Lake")
        create.findViewById<EditText>(R.id.etEventDescription).setText("Tents")
        create.findViewById<View>(R.id.tvCreateEvent).performClick()
        until { true }
        // The error sits on the name's TextInputLayout, the screen stays open, and nothing reaches
        // the server.
        assertEquals(create.getString(R.string.error_event_name), create.findViewById<TextInputLayout>(R.id.textInputEventName).error.toString())
        assertFalse(create.isFinishing)
        assertEquals(0, Users.call(me.token, "GET", "event/getEvents?page=1&limit=10")["events"].asJsonArray.size())
    }

    @Test
    fun cancellingThePlacePickerKeepsTheForm() {
        val create = openCreate()
        create.findViewById<View>(R.id.etLocation).performClick()
        val intent = shadowOf(create).nextStartedActivity
        // A cancelled result with no data leaves etLocation empty.
        shadowOf(create).receiveResult(intent, Activity.RESULT_CANCELED, null)
        assertEquals("", create.findViewById<EditText>(R.id.etLocation).text.toString())
    }

    @Test
    fun participantSearchFiltersMyFriends() {
        val create = openCreate()
        create.findViewById<View>(R.id.llAddParticipant).performClick()
        val (picker, _) = opened(create, AddParticipantsActivity::class.java)
        until(what = "friends") { picker.findViewById<RecyclerView>(R.id.rvEventParticipants).adapter?.itemCount == 3 }
        assertEquals(listOf("Ann", "Bob", "Cy"), participantRows(picker).map { name(it) })
        // "bo" matches Bob alone, even though the name starts with an upper-case B.
        picker.findViewById<EditText>(R.id.etSearch).setText("bo")
        until(what = "the search") { picker.findViewById<RecyclerView>(R.id.rvEventParticipants).adapter?.itemCount == 1 }
        assertEquals(listOf("Bob"), participantRows(picker).map { name(it) })
    }

    /**
     * Opens the view screen, waits for tvDone, which only the owner sees, taps it, then opens
     * EditEventActivity from the intent it started.
     */
    private fun openEdit(id: String): EditEventActivity {
        val view = Robolectric.buildActivity(ViewEventActivity::class.java, Intent().putExtra("eventId", id)).setup().visible().get()
        until(what = "the event") { view.findViewById<View>(R.id.tvDone).visibility == View.VISIBLE }
        view.findViewById<View>(R.id.tvDone).performClick()
        val edit = opened(view, EditEventActivity::class.java).first
        // Robolectric's geocoder finds no address for the event, so the place is picked again.
        pickPlace(edit, "Central Park")
        return edit
    }

    @Test
    fun editMyEventChangesFieldsAndParticipants() {
        val id = addEvent(me, "Picnic", "05-20-2031", listOf(ann))
        val edit = openEdit(id)
        edit.findViewById<EditText>(R.id.etEventName).setText("Picnic moved")
        // Month 5 is June, so 2 June 2031, stored as 02-06-2031.
        pickDate(edit.findViewById(R.id.etEventDate), 2031, 5, 2)
        // Only Bob is ticked, and Ann must still be kept as a member.
        pickParticipants(edit, "Bob")
        edit.findViewById<View>(R.id.tvCreateEvent).performClick()
        until(what = "the screen to close") { edit.isFinishing }
        val d = detail(me, id)
        assertEquals(listOf("Picnic moved", "02-06-2031"), listOf(d["name"].asString, d["fromDate"].asString))
        assertEquals(listOf("Ann", "Bob"), memberNames(me, id))
    }

    @Test
    fun leavingThePickerWithBackKeepsTheParticipants() {
        val id = addEvent(me, "Picnic", "05-20-2031", listOf(ann, cy))
        val edit = openEdit(id)
        edit.findViewById<View>(R.id.llAddParticipant).performClick()
        val (picker, intent) = opened(edit, AddParticipantsActivity::class.java)
        until(what = "friends") { picker.findViewById<RecyclerView>(R.id.rvEventParticipants).adapter?.itemCount == 3 }
        // Back replaces Done, and whatever result code and data the picker holds are still handed
        // back.
        picker.onBackPressed()
        shadowOf(edit).receiveResult(intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        edit.findViewById<View>(R.id.tvCreateEvent).performClick()
        until(what = "the screen to close") { edit.isFinishing }
        // Leaving with Back must keep Ann and Cy.
        assertEquals(listOf("Ann", "Cy"), memberNames(me, id))
    }

    @Test
    fun answerEventInvitationsFromTheBadge() {
        // Two invitations for me, one from Ann and one from Bob.
        val picnic = addEvent(ann, "Picnic", "05-20-2031", listOf(me, bob))
        val party = addEvent(bob, "Party", "05-21-2031", listOf(me))
        val main = openEvents()
        // The badge counts both open invitations.
        until(what = "the badge") { main.txtBadgeMenu?.text == "2" }
        main.findViewById<View>(R.id.ivInvitationMenu).performClick()
        val (inv, _) = opened(main, EventInvitationActivity::class.java)
        val rv = inv.findViewById<RecyclerView>(R.id.rvEventInvitation)
        until(what = "the invitations") { rv.adapter?.itemCount == 2 }
        assertEquals(listOf("Party", "Picnic"), Screens.rows(rv).map { Screens.text(it, R.id.tvFriendName) })
        // Row 1 is Picnic, and accepting it takes the row away.
        Screens.rows(rv)[1].findViewById<View>(R.id.btnAccept).performClick()
        until(what = "the accept") { rv.adapter?.itemCount == 1 }
        assertTrue(Screens.texts(inv).contains("You are going to Picnic"))
        // The row left is Party, which is rejected.
        Screens.rows(rv)[0].findViewById<View>(R.id.btnReject).performClick()
        until(what = "the reject") { inv.findViewById<View>(R.id.tvNoDataEventInvitation).visibility == View.VISIBLE }
        // Eve is now a Picnic member beside Bob, who was invited and never answered; after the
        // reject, Bob's Party has no members.
        assertEquals(listOf("Bob", "Eve"), memberNames(ann, picnic))
        assertEquals(listOf<String>(), memberNames(bob, party))
    }

    @Test
    fun answeringAWithdrawnInvitationSaysWhy() {
        val picnic = addEvent(ann, "Picnic", "05-20-2031", listOf(me))
        val inv = Robolectric.buildActivity(EventInvitationActivity::class.java).setup().visible().get()
        val rv = inv.findViewById<RecyclerView>(R.id.rvEventInvitation)
        until(what = "the invitation") { rv.adapter?.itemCount == 1 }
        // The invitation is loaded first and Ann then removes the event, so the accept is sent for
        // an event that is gone; either message passes.
        Users.call(ann.token, "POST", "event/removeEvent", mapOf("eventId" to picnic))
        Screens.rows(rv)[0].findViewById<View>(R.id.btnAccept).performClick()
        until(what = "the message") { Screens.texts(inv).any { it.startsWith("No such event") || it.startsWith("No invitation") } }
    }
}
