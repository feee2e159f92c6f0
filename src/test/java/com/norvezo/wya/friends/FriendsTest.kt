/*
 * Drives the friends screens under Robolectric and checks both what the UI shows and what the
 * server reports afterwards through Users.call. Each test signs up fresh users whose names end in
 * a shared six-digit stamp, sets up server state with Users.call or Users.befriend, then builds
 * MainActivity, AddFriendNewActivity or AddNewActivity and taps views. Loading is asynchronous, so
 * each UI check first waits in Users.until for the expected state. The row helper scrolls an item
 * into view before reading it, names uses row to read a whole list, and friendNames and requestsTo
 * confirm the server-side result.
 */
package com.norvezo.wya.friends

import android.app.Activity
import android.content.Intent
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.Stands
import com.norvezo.wya.Users
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.friends.addnew.AddFriendNewActivity
import com.norvezo.wya.main.friends.addnew.AddNewActivity
import com.norvezo.wya.main.user_profile.UserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    /**
     * Last six digits of the nano clock, appended to every name so that names and searches can be
     * told apart from other runs' users on the same server.
     */
    private val stamp = System.nanoTime().toString().takeLast(6)
    /**
     * The signed-up user that every test acts as; set anew before each test.
     */
    lateinit var me: Users.User

    @Before
    fun signUp() {
        // The value is unused; the property is read only for the side effects of getting it before
        // any sign-up.
        Stands.server
        me = Users.signUp("Me $stamp")
    }

    /**
     * Logs me in, starts MainActivity with an empty intent and taps the friends tab. It returns
     * only once the requests list exists, so callers can look up rvFriends and rvConnectionReq
     * straight away.
     */
    private fun openFriends(): MainActivity {
        Users.logIn(me)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        main.findViewById<View>(R.id.clFriends).performClick()
        Users.until(what = "the friends tab") { main.findViewById<View>(R.id.rvConnectionReq) != null }
        return main
    }

    /**
     * A RecyclerView only has view holders for laid-out positions, so the list is scrolled to i
     * and polled until the holder for i exists. Without that, positions past the first screen
     * would come back null.
     */
    private fun row(list: RecyclerView, i: Int): View {
        list.scrollToPosition(i)
        Users.until { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Reads the text of view id in every adapter position, in order, scrolling to each one so that
     * lists longer than the screen are fully read.
     */
    private fun names(list: RecyclerView, id: Int) =
        (0 until list.adapter!!.itemCount).map { (row(list, it).findViewById<TextView>(id)).text.toString() }

    /**
     * Null while no snackbar is on screen, because findViewById finds no snackbar_text view.
     */
    private fun snackbar(a: Activity): String? =
        a.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    /**
     * Asks the server for page 1 of the user's friends with an empty query and returns their names
     * in the server's order.
     */
    private fun friendNames(user: Users.User) =
        Users.call(user.token, "GET", "friend/getFriends?q=&page=1")["friends"].asJsonArray.map { it.asJsonObject["name"].asString }

    /**
     * Page 1 of the requests the user has received, reduced to the senders' names.
     */
    private fun requestsTo(user: Users.User) =
        Users.call(user.token, "GET", "friend/getFriendRequests?page=1")["friendRequests"].asJsonArray.map { it.asJsonObject["name"].asString }

    @Test
    fun friendsTabListsMyFriendsPageByPageAndOpensAProfile() {
        // Twelve friends F01..F12 give one full page of 10 plus a second page of 2.
        val friends = (1..12).map { Users.signUp("F%02d $stamp".format(it)).also { f -> Users.befriend(f, me) } }
        val main = openFriends()
        val list = main.findViewById<RecyclerView>(R.id.rvFriends)
        Users.until(what = "page 1") { list.adapter?.itemCount == 10 }
        // A scroll far past the end reaches the bottom of the list, which is what brings in page 2
        // (10 becomes 12 items).
        list.scrollBy(0, 100000)
        Users.until(what = "page 2") { list.adapter?.itemCount == 12 }
        // The list order must match sign-up order, F01 first.
        assertEquals(friends.map { it.name }, names(list, R.id.tvFriendName))

        // Row 1 is F02, so the profile intent must carry friends[1].id as "_id".
        row(list, 1).performClick()
        val profile = shadowOf(main).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(friends[1].id, profile.getStringExtra("_id"))
    }

    @Test
    fun acceptedRequestJoinsBothFriendListsAndRejectedOneDoesNot() {
        val ann = Users.signUp("Ann $stamp")
        val bob = Users.signUp("Bob $stamp")
        // Ann and Bob each send me a request, which gives the requests tab two rows, Ann first.
        for (u in listOf(ann, bob)) Users.call(u.token, "POST", "friend/addFriend", mapOf("userId" to u.token, "friends" to listOf(me.id)))
        val main = openFriends()
        // tvTab2 switches the friends screen to the requests list.
        main.findViewById<View>(R.id.tvTab2).performClick()
        val requests = main.findViewById<RecyclerView>(R.id.rvConnectionReq)
        Users.until(what = "two requests") { requests.adapter?.itemCount == 2 }
        assertEquals(listOf(ann.name, bob.name), names(requests, R.id.tvFriendName))

        row(requests, 0).findViewById<View>(R.id.btnAccept).performClick()
        val friends = main.findViewById<RecyclerView>(R.id.rvFriends)
        // Accepting changes two lists, so the wait covers both: one request left and one friend
        // shown.
        Users.until(what = "Ann in my friends") { requests.adapter!!.itemCount == 1 && friends.adapter?.itemCount == 1 }
        assertEquals(listOf(ann.name), names(friends, R.id.tvFriendName))
        assertEquals(listOf(me.name), friendNames(ann))

        // After Ann's accept, row 0 is Bob. Rejecting him empties the list, so the wait is for the
        // no-data view rather than for a count.
        row(requests, 0).findViewById<View>(R.id.btnReject).performClick()
        Users.until(what = "no requests left") { main.findViewById<View>(R.id.tvNoDataConnection).visibility == View.VISIBLE }
        assertEquals(listOf(ann.name), friendNames(me))
        assertEquals(listOf<String>(), friendNames(bob))
    }

    @Test
    fun acceptingOnTheSecondPageOfRequestsRefreshesMyFriendsFromTheFirstPage() {
        // Eleven senders make 10 requests on page 1 and R11 alone on page 2.
        val askers = (1..11).map { Users.signUp("R%02d $stamp".format(it)) }
        for (u in askers) Users.call(u.token, "POST", "friend/addFriend", mapOf("userId" to u.token, "friends" to listOf(me.id)))
        val main = openFriends()
        val friends = main.findViewById<RecyclerView>(R.id.rvFriends)
        // The friends list's empty view is a sibling, so it is found through the list's parent.
        // Waiting for it confirms the list started empty.
        Users.until(what = "no friends yet") { (friends.parent as View).findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }
        main.findViewById<View>(R.id.tvTab2).performClick()
        val requests = main.findViewById<RecyclerView>(R.id.rvConnectionReq)
        Users.until(what = "page 1") { requests.adapter?.itemCount == 10 }
        requests.scrollBy(0, 100000)
        Users.until(what = "page 2") { requests.adapter?.itemCount == 11 }
        // Position 10 is the only item loaded from page 2, which is R11.
        row(requests, 10).findViewById<View>(R.id.btnAccept).performClick()
        // Requests drop from 11 to 10 and the friends list, hidden while empty, must be visible
        // with R11 in it.
        Users.until(what = "R11 in my friends") { requests.adapter!!.itemCount == 10 && friends.adapter?.itemCount == 1 && friends.visibility == View.VISIBLE }
        assertEquals(listOf(askers[10].name), names(friends, R.id.tvFriendName))
    }

    @Test
    fun directorySearchSendsARequestToEachTickedUser() {
        // Eleven users share the stamp, so searching for the stamp returns 10 on page 1 and 1 on
        // page 2.
        val others = (1..11).map { Users.signUp("U%02d $stamp".format(it)) }
        val main = openFriends()
        main.findViewById<View>(R.id.ivAdd).performClick()
        // The add screen is built from the intent MainActivity just started, so it gets whatever
        // extras that tap supplied.
        val screen = Robolectric.buildActivity(AddFriendNewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rvEventParticipants)
        Users.until(what = "the directory") { list.adapter != null }
        screen.findViewById<EditText>(R.id.etSearch).setText(stamp)
        // Checking the first row's name as well as the count makes sure the list shows the search
        // result rather than an earlier list that also had 10 rows.
        Users.until(what = "the search result") { list.adapter?.itemCount == 10 && row(list, 0).findViewById<TextView>(R.id.chkTextParticipantName).text == others[0].name }
        // Ticks U01, U02 and U03.
        for (i in 0..2) row(list, i).findViewById<CheckedTextView>(R.id.chkTextParticipantName).performClick()
        list.scrollBy(0, 100000)
        Users.until(what = "page 2") { list.adapter?.itemCount == 11 }
        assertEquals(others.map { it.name }, names(list, R.id.chkTextParticipantName))
        // Unticks U02 after page 2 arrived, so ticks must survive paging. That leaves U01 and U03,
        // hence "2 friend requests sent".
        row(list, 1).findViewById<CheckedTextView>(R.id.chkTextParticipantName).performClick()

        screen.findViewById<View>(R.id.tvDone).performClick()
        Users.until(what = "the reply") { snackbar(screen)?.endsWith("sent") == true }
        assertEquals("2 friend requests sent", snackbar(screen))
        assertEquals(listOf(me.name), requestsTo(others[0]))
        assertEquals(listOf<String>(), requestsTo(others[1]))
        assertEquals(listOf(me.name), requestsTo(others[2]))
    }

    @Test
    fun directorySearchWithoutMatchesEmptiesTheList() {
        Users.signUp("Zed $stamp")
        Users.logIn(me)
        Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        val screen = Robolectric.buildActivity(AddFriendNewActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rvEventParticipants)
        Users.until(what = "the directory") { list.adapter != null }
        screen.findViewById<EditText>(R.id.etSearch).setText("Zed $stamp")
        // An exact name matches only Zed.
        Users.until(what = "Zed") { list.adapter?.itemCount == 1 }
        screen.findViewById<EditText>(R.id.etSearch).setText("nobody $stamp")
        // A search with no match must empty the list rather than keep Zed.
        Users.until(what = "an empty list") { list.adapter?.itemCount == 0 }
    }

    @Test
    fun directoryAsksForAUserWhenNoneIsTicked() {
        Users.logIn(me)
        Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        val screen = Robolectric.buildActivity(AddFriendNewActivity::class.java).setup().get()
        Users.until(what = "the directory") { screen.findViewById<RecyclerView>(R.id.rvEventParticipants).adapter != null }
        // Done with nothing ticked must send nothing and show the select_at_least_one_user_to_add
        // snackbar.
        screen.findViewById<View>(R.id.tvDone).performClick()
        Users.until { snackbar(screen) != null }
        assertEquals(screen.getString(R.string.select_at_least_one_user_to_add), snackbar(screen))
    }

    @Test
    fun addByEmailOrPhoneSendsARequestWithMyTokenAndChecksTheField() {
        val fay = Users.signUp("Fay $stamp")
        val gus = Users.signUp("Gus $stamp")
        Users.logIn(me)
        Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        val screen = Robolectric.buildActivity(AddNewActivity::class.java).setup().get()
        val field = screen.findViewById<TextInputLayout>(R.id.textInputEmailorPhone)

        screen.findViewById<View>(R.id.btnAddFriend).performClick()
        // The empty-field error is set right away on the TextInputLayout, so no wait is needed.
        assertEquals(screen.getString(R.string.error_empty_email), field.error)

        field.editText!!.setText(fay.email)
        screen.findViewById<View>(R.id.btnAddFriend).performClick()
        Users.until(what = "the reply") { snackbar(screen) == "Friend request sent to ${fay.name}" }
        // A successful send clears the field, so the next entry starts empty.
        assertEquals("", field.editText!!.text.toString())
        // The same field accepts a phone number as well as an email.
        field.editText!!.setText(gus.phone)
        screen.findViewById<View>(R.id.btnAddFriend).performClick()
        Users.until(what = "the reply") { snackbar(screen) == "Friend request sent to ${gus.name}" }
        assertEquals(listOf(me.name), requestsTo(fay))
        assertEquals(listOf(me.name), requestsTo(gus))

        field.editText!!.setText("nobody-$stamp@example.com")
        screen.findViewById<View>(R.id.btnAddFriend).performClick()
        // Waits for any snackbar other than a success one; the unknown address must give a reply
        // containing 404.
        Users.until(what = "the error") { snackbar(screen)?.startsWith("Friend request sent") == false }
        assertTrue(snackbar(screen)!!.contains("404"))
    }
}
