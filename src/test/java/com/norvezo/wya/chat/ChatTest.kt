/*
 * Robolectric tests of the chat list (ChatDialogsActivity), of starting a chat through
 * SelectFriendStartChatActivity, and of the conversation screen (ChatDetailActivity), run against
 * the test server and QuickBlox backend. The companion holds helpers that ChatMediaTest imports
 * too. freshChat resets the app's chat to logged out with empty caches and runs before every test.
 * openList stores a user in the preferences, builds the list and waits for an exact row count.
 * openChat taps a row and builds the conversation from the intent the list started. Other users
 * act through chatClient, and every wait goes through Users.until, which pumps the main looper and
 * fails after 30 s.
 */
package com.norvezo.wya.chat

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.Screens
import com.norvezo.wya.Stands
import com.norvezo.wya.Users
import com.norvezo.wya.main.chat.ChatDetailActivity
import com.norvezo.wya.main.chat.ChatDialogsActivity
import com.norvezo.wya.main.chat.SelectFriendStartChatActivity
import com.norvezo.wya.utils.Constant
import com.norvezo.wya.utils.WebRtcSessionManager
import org.robolectric.RuntimeEnvironment
import com.norvezo.wya.utils.qb.QbDialogHolder
import com.quickblox.backend.Client
import com.quickblox.backend.QBBackend
import com.quickblox.chat.QBChatService
import com.quickblox.ui.kit.chatmessage.adapter.QBMessagesAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {

    companion object {
        /**
         * Each call logs in again with the shared password and returns a separate Client. Tests
         * keep one per user so they can read what that user received.
         */
        fun chatClient(user: Users.User): Client = QBBackend.get().logIn(user.qbLogin, Constant.userPassword)

        /** The app's chat starts logged out with nothing cached, as after a fresh install. */
        fun freshChat() {
            // Reading Stands.server starts the server on first use and points the app's API
            // properties at it, before the app connects to anything.
            Stands.server
            // The callback ignores both outcomes. The wait below is what checks that the logout
            // took effect.
            QBChatService.getInstance().logout(object : com.quickblox.core.QBEntityCallback<Void> {
                override fun onSuccess(result: Void?, bundle: android.os.Bundle?) {}
                override fun onError(e: com.quickblox.core.exception.QBResponseException?) {}
            })
            Users.until { !QBChatService.getInstance().isLoggedIn }
            // Without this, dialogs cached by an earlier test would show up in the next test's
            // list.
            QbDialogHolder.clear()
            // The WebRtcSessionManager singleton's static instance is set to null by reflection,
            // so no call session carries over between tests.
            WebRtcSessionManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }

        /** Starts the call service with the user, as LoginFragment.startLoginService does after a login, and runs it. */
        fun startCallService(me: Users.User) {
            val user = com.quickblox.users.model.QBUser()
            user.id = me.qbId.toInt()
            user.login = me.qbLogin
            user.password = Constant.userPassword
            // In Robolectric, CallService.start only records the service intent. The service is
            // then built from that intent and its start command is run by hand.
            com.norvezo.wya.service.CallService.start(RuntimeEnvironment.application, user)
            val started = shadowOf(RuntimeEnvironment.application).nextStartedService
            Robolectric.buildService(com.norvezo.wya.service.CallService::class.java, started).create().startCommand(0, 1)
            // The service has done its work once QBChatService reports a login.
            Users.until { com.quickblox.chat.QBChatService.getInstance().isLoggedIn }
        }

        /**
         * Row counts are exact: if the list settles on any other count, the wait times out after
         * 30 s. Passing 0 is allowed and is met at once.
         */
        fun openList(me: Users.User, rows: Int): Pair<ChatDialogsActivity, RecyclerView> {
            Users.logIn(me)
            // setup() runs the activity through create, start, post-create, resume and becoming
            // visible.
            val list = Robolectric.buildActivity(ChatDialogsActivity::class.java, Intent()).setup().get()
            val rv = list.findViewById<RecyclerView>(R.id.rvChatList)
            Users.until(what = "$rows chats") { rv.adapter!!.itemCount == rows }
            return list to rv
        }

        fun row(rv: RecyclerView, i: Int): View {
            // Row i gets a view holder only once layout brings it on screen, so every poll scrolls
            // again and checks.
            Users.until(what = "row $i on screen") { rv.scrollToPosition(i); rv.findViewHolderForAdapterPosition(i) != null }
            return rv.findViewHolderForAdapterPosition(i)!!.itemView
        }

        /**
         * Searches the view tree recursively for a TextView with exactly this text. Unlike
         * Screens.texts, it does not check visibility.
         */
        fun shows(v: View, text: String): Boolean = v is TextView && v.text.toString() == text ||
                v is android.view.ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it), text) }

        fun rowText(rv: RecyclerView, i: Int, id: Int) = row(rv, i).findViewById<TextView>(id).text.toString()

        /** Taps row i of the chat list and opens the conversation it starts. */
        fun openChat(list: ChatDialogsActivity, rv: RecyclerView, i: Int): ChatDetailActivity {
            row(rv, i).performClick()
            // The list may start the conversation only after background work, so the start is
            // awaited before its intent is taken.
            Users.until(what = "the conversation started") { Screens.startedForResult(list, ChatDetailActivity::class.java) }
            val intent = shadowOf(list).nextStartedActivityForResult.intent
            return Robolectric.buildActivity(ChatDetailActivity::class.java, intent).setup().get()
        }

        /**
         * Returns the message bodies in adapter order. A null body becomes an empty string, and a
         * missing or different adapter gives an empty list.
         */
        fun messages(chat: ChatDetailActivity): List<String> =
                ((chat.findViewById<RecyclerView>(R.id.rvChatDetail).adapter as? QBMessagesAdapter<*>)?.list ?: emptyList()).map { it.body ?: "" }
    }

    /**
     * The last six digits of nanoTime go into user and group names, so names stay unique across
     * tests sharing one server.
     */
    private val stamp = System.nanoTime().toString().takeLast(6)

    @Before
    fun setUp() = freshChat()

    /**
     * The private chat gets its message first, and the group gets one more than a second later, so
     * the group must be row 0. Typing hello leaves only the matching private chat, and clearing
     * the search restores both rows. A later live message moves the private chat back to the top
     * without reopening the list.
     */
    @Test
    fun listShowsPrivateAndGroupChatsSearchesAndUpdates() {
        val me = Users.signUp("Ann $stamp")
        val ben = Users.signUp("Ben $stamp")
        val cid = Users.signUp("Cid $stamp")
        Users.befriend(me, ben)
        val benChat = chatClient(ben)
        benChat.sendPrivateMessage(me.qbId.toInt(), "hello Ann")
        Thread.sleep(1100) // the list is ordered by the last message's time, in seconds
        val group = benChat.createGroupDialog("Trip $stamp", listOf(me.qbId.toInt(), cid.qbId.toInt()))
        benChat.sendMessage(group.dialogId, "bus at 9")
        val (list, rv) = openList(me, 2)
        assertEquals("Trip $stamp", rowText(rv, 0, R.id.txtChatUserName))
        assertEquals("bus at 9", rowText(rv, 0, R.id.txtLastChat))
        assertEquals("hello Ann", rowText(rv, 1, R.id.txtLastChat))

        list.findViewById<EditText>(R.id.edtSearch).setText("hello")
        Users.until(what = "the search") { rv.adapter!!.itemCount == 1 }
        assertEquals("hello Ann", rowText(rv, 0, R.id.txtLastChat))
        list.findViewById<EditText>(R.id.edtSearch).setText("")
        Users.until { rv.adapter!!.itemCount == 2 }

        // Another full second passes, so the new message's time in seconds is strictly after the
        // group's.
        Thread.sleep(1100)
        benChat.sendPrivateMessage(me.qbId.toInt(), "are you there?")
        Users.until(what = "the list updated") { rowText(rv, 0, R.id.txtLastChat) == "are you there?" }
    }

    /**
     * Done with nobody selected must keep the picker open and show a hint. Picking the friend must
     * create a private dialog of exactly the two users. Picking the same friend again must return
     * the same dialog, and the list must still hold one row.
     */
    @Test
    fun startPrivateChatWithAFriendAndReuseIt() {
        val me = Users.signUp("Ann $stamp")
        val ben = Users.signUp("Ben $stamp")
        Users.befriend(me, ben)
        val (list, rv) = openList(me, 0)
        fun pick(): Intent {
            list.findViewById<View>(R.id.fabStartChat).performClick()
            val asked = shadowOf(list).nextStartedActivityForResult.intent
            val picker = Robolectric.buildActivity(SelectFriendStartChatActivity::class.java, asked).setup().get()
            val friends = picker.findViewById<RecyclerView>(R.id.rvEventParticipants)
            // The wait requires exactly one friend listed, the one befriended above.
            Users.until(what = "my friends") { (friends.adapter?.itemCount ?: 0) == 1 }
            picker.findViewById<View>(R.id.tvDone).performClick()   // nobody picked yet
            Users.until { true }
            // shows scans the picker's whole decor, so the hint is found wherever the app shows
            // it.
            assertTrue(!picker.isFinishing && shows(picker.window.decorView, picker.getString(R.string.select_at_least_one_friend_to_chat)))
            row(friends, 0).findViewById<View>(R.id.rbFriend).performClick()
            picker.findViewById<View>(R.id.tvDone).performClick()
            assertTrue(picker.isFinishing)
            // Robolectric does not route results between activities, so the picker's result is
            // handed to the list by hand.
            shadowOf(list).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).resultIntent)
            Users.until(what = "the conversation opened") { shadowOf(list).peekNextStartedActivity()?.component?.className == ChatDetailActivity::class.java.name }
            // The peek above leaves the intent in place, and this line takes it.
            return shadowOf(list).nextStartedActivityForResult.intent
        }
        val opened = pick()
        val first = opened.getSerializableExtra("dialogId") as com.quickblox.chat.model.QBChatDialog
        assertEquals(listOf(me.qbId.toInt(), ben.qbId.toInt()).sorted(), first.occupants.sorted())
        val chat = Robolectric.buildActivity(ChatDetailActivity::class.java, opened).setup().get()
        chat.findViewById<EditText>(R.id.etMessage).setText("hi Ben")
        chat.findViewById<View>(R.id.ivSendMessage).performClick()
        Users.until(what = "my message shown") { messages(chat) == listOf("hi Ben") }
        // The back press sets the conversation's result, which is passed to the list by hand so
        // the list can show the new chat.
        chat.onBackPressed()
        shadowOf(list).receiveResult(opened, shadowOf(chat).resultCode, shadowOf(chat).resultIntent)
        Users.until(what = "the new chat listed") { rv.adapter!!.itemCount == 1 && rowText(rv, 0, R.id.txtLastChat) == "hi Ben" }
        val again = pick().getSerializableExtra("dialogId") as com.quickblox.chat.model.QBChatDialog
        // The same dialogId on the second pick shows that the dialog was reused rather than
        // created again.
        assertEquals(first.dialogId, again.dialogId)
        assertEquals(1, rv.adapter!!.itemCount)
    }

    /**
     * The history must load in send order. A sent message must show locally, reach the partner and
     * clear the input, and a reply must arrive while the screen is open.
     */
    @Test
    fun conversationShowsHistorySendsAndReceives() {
        val me = Users.signUp("Ann $stamp")
        val ben = Users.signUp("Ben $stamp")
        Users.befriend(me, ben)
        val benChat = chatClient(ben)
        benChat.sendPrivateMessage(me.qbId.toInt(), "first")
        benChat.sendPrivateMessage(me.qbId.toInt(), "second")
        val (list, rv) = openList(me, 1)
        val chat = openChat(list, rv, 0)
        Users.until(what = "the history") { messages(chat) == listOf("first", "second") }
        chat.findViewById<EditText>(R.id.etMessage).setText("hi Ben")
        chat.findViewById<View>(R.id.ivSendMessage).performClick()
        Users.until(what = "my message shown") { messages(chat).last() == "hi Ben" }
        Users.until(what = "Ben got it") { benChat.messages.any { it.body == "hi Ben" } }
        assertEquals("", chat.findViewById<EditText>(R.id.etMessage).text.toString())
        benChat.sendPrivateMessage(me.qbId.toInt(), "fine, thanks")
        Users.until(what = "his answer shown") { messages(chat).last() == "fine, thanks" }
    }

    @Test
    fun groupMessagesReachEveryMember() {
        val me = Users.signUp("Ann $stamp")
        val ben = Users.signUp("Ben $stamp")
        val cid = Users.signUp("Cid $stamp")
        val benChat = chatClient(ben)
        val cidChat = chatClient(cid)
        val group = benChat.createGroupDialog("Trip $stamp", listOf(me.qbId.toInt(), cid.qbId.toInt()))
        benChat.sendMessage(group.dialogId, "bus at 9")
        val (list, rv) = openList(me, 1)
        val chat = openChat(list, rv, 0)
        Users.until(what = "the history") { messages(chat) == listOf("bus at 9") }
        chat.findViewById<EditText>(R.id.etMessage).setText("I'll be there")
        chat.findViewById<View>(R.id.ivSendMessage).performClick()
        // Each of the two other members' clients must receive the message.
        Users.until(what = "both got it") { listOf(benChat, cidChat).all { c -> c.messages.any { it.body == "I'll be there" } } }
        // The exact list check means the user's own message appears only once, after the history.
        Users.until(what = "shown once") { messages(chat) == listOf("bus at 9", "I'll be there") }
        cidChat.sendMessage(group.dialogId, "me too")
        Users.until(what = "Cid's message") { messages(chat).last() == "me too" }
        Users.until { benChat.messages.any { it.body == "me too" } }
    }

    /**
     * Three senders write a second apart, so the rows are Dan, Cid, Ben from newest to oldest.
     * Rows 0 and 1 are selected and deleted, which must leave Ben's chat. freshChat then clears
     * the caches, and a new list must still show one chat.
     */
    @Test
    fun deleteChatsFromTheList() {
        val me = Users.signUp("Ann $stamp")
        val ben = Users.signUp("Ben $stamp")
        val cid = Users.signUp("Cid $stamp")
        chatClient(ben).sendPrivateMessage(me.qbId.toInt(), "from Ben")
        Thread.sleep(1100)
        chatClient(cid).sendPrivateMessage(me.qbId.toInt(), "from Cid")
        Thread.sleep(1100)
        // The fourth user is not befriended, yet their private message still lists as a chat.
        chatClient(Users.signUp("Dan $stamp")).sendPrivateMessage(me.qbId.toInt(), "from Dan")
        val (list, rv) = openList(me, 3)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)) // a phone has been up for a while
        row(rv, 0).performLongClick()
        // The first long press starts selection and puts the delete action on screen. The second
        // long press adds row 1 to the selection.
        Users.until { list.findViewById<View>(R.id.menu_dialogs_action_delete) != null }
        row(rv, 1).performLongClick()
        list.findViewById<View>(R.id.menu_dialogs_action_delete).performClick()
        Users.until(what = "one chat left") { rv.adapter!!.itemCount == 1 }
        assertEquals("from Ben", rowText(rv, 0, R.id.txtLastChat))
        // After freshChat, a list rebuilt from the backend alone must show one row, not three.
        freshChat()
        openList(me, 1)
    }

    /**
     * The partner blocks this user on the server. Opening the chat then shows the blocked notice,
     * and a typed message never reaches the partner. A second friend sends a message and then
     * unfriends. Opening that chat shows the unfriended notice, and its positive button closes the
     * conversation.
     */
    @Test
    fun blockedOrUnfriendedPartnerCannotBeWritten() {
        val me = Users.signUp("Ann $stamp")
        val ben = Users.signUp("Ben $stamp")
        val cid = Users.signUp("Cid $stamp")
        Users.befriend(me, ben)
        Users.befriend(me, cid)
        val benChat = chatClient(ben)
        benChat.sendPrivateMessage(me.qbId.toInt(), "hi")
        Users.call(ben.token, "POST", "friend/blockOrUnblockFriend", mapOf("userId" to me.id, "block" to "true"))
        val (list, rv) = openList(me, 1)
        val chat = openChat(list, rv, 0)
        Users.until(what = "the blocked notice") { (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? android.support.v7.app.AlertDialog)?.isShowing == true }
        val notice = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertEquals(chat.getString(R.string.you_are_blocked_by_your_friend), notice.findViewById<TextView>(android.R.id.message)!!.text.toString())
        notice.dismiss()
        chat.findViewById<EditText>(R.id.etMessage).setText("let me in")
        chat.findViewById<View>(R.id.ivSendMessage).performClick()
        // This is a negative check: the sleep and one looper pass give a send time to go out
        // before the test asserts that nothing arrived.
        Thread.sleep(300)
        Users.until { true }
        assertTrue(benChat.messages.none { it.body == "let me in" })

        chatClient(cid).sendPrivateMessage(me.qbId.toInt(), "bye")
        Users.call(cid.token, "POST", "friend/unfriend", mapOf("userId" to me.id))
        chat.finish()
        val (list2, rv2) = openList(me, 2)
        // Row order depends on message times, so the second friend's row is found by name instead
        // of by position.
        val chat2 = openChat(list2, rv2, (0..1).first { rowText(rv2, it, R.id.txtChatUserName) == cid.name })
        Users.until(what = "the unfriended notice") { (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? android.support.v7.app.AlertDialog)?.isShowing == true }
        val notice2 = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertEquals(chat2.getString(R.string.you_are_no_longer_friends), notice2.findViewById<TextView>(android.R.id.message)!!.text.toString())
        notice2.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        Users.until(what = "the conversation closed") { chat2.isFinishing }
    }

    /**
     * Tapping the toolbar title must open UserProfileActivity with the partner's _id.
     */
    @Test
    fun partnersProfileOpensFromTheConversation() {
        val me = Users.signUp("Ann $stamp")
        val ben = Users.signUp("Ben $stamp")
        Users.befriend(me, ben)
        chatClient(ben).sendPrivateMessage(me.qbId.toInt(), "hi")
        val (list, rv) = openList(me, 1)
        val chat = openChat(list, rv, 0)
        Users.until(what = "the history") { messages(chat) == listOf("hi") }
        chat.findViewById<View>(R.id.txtToolbarTitle).performClick()
        val profile = shadowOf(chat).nextStartedActivity
        assertEquals(com.norvezo.wya.main.user_profile.UserProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(ben.id, profile.getStringExtra("_id"))
        // after Ann blocks Ben, the conversation's notice offers Unblock on Ben's profile
        Users.call(me.token, "POST", "friend/blockOrUnblockFriend", mapOf("userId" to ben.id, "block" to "true"))
        // The chat list is still open, so the same row is tapped again to build a second
        // conversation screen.
        val blocked = openChat(list, rv, 0)
        Users.until(what = "the blocked notice") { (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? android.support.v7.app.AlertDialog)?.isShowing == true }
        // Starts recorded earlier are cleared, so the peek below sees only the start made by the
        // notice's button.
        shadowOf(blocked).clearNextStartedActivities()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        Users.until(what = "the profile") { shadowOf(blocked).peekNextStartedActivity() != null }
        assertEquals(ben.id, shadowOf(blocked).nextStartedActivity.getStringExtra("_id"))
    }
}
