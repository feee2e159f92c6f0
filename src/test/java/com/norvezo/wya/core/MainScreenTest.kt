/*
 * Robolectric tests drive MainActivity through its tabs, back button, options menu and
 * notification-extra routing, and check how incoming pushes become system notifications or in-app
 * dialogs. Before each test a fresh user "Mia" is signed up and logged in against Stands.server.
 * The helpers build MainActivity with optional extras, wait with settle, and then read the visible
 * fragments, the toolbar title, started intents and shown dialogs. Some push tests feed a data map
 * straight into QBFcmPushListenerService.deliver and read the shadow NotificationManager. Others
 * call pushesOn first, so that another user's server action reaches this device as a dialog.
 */
package com.norvezo.wya.core

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.Stands
import com.norvezo.wya.Users
import com.norvezo.wya.base.FragmentState
import com.norvezo.wya.main.chat.ChatDialogsActivity
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.core.SettingsActivity
import com.norvezo.wya.main.events.createevent.CreateEventActivity
import com.norvezo.wya.main.events.eventinvitation.EventInvitationActivity
import com.norvezo.wya.main.invite.InviteActivity
import com.norvezo.wya.main.notifications.NotificationsActivity
import com.norvezo.wya.main.social.comment.CommentActivity
import com.norvezo.wya.utils.Constant
import com.norvezo.wya.utils.TabTypeEnum
import com.quickblox.chat.QBChatService
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.messages.QBPushNotifications
import com.quickblox.messages.model.QBEnvironment
import com.quickblox.messages.model.QBNotificationChannel
import com.quickblox.messages.model.QBSubscription
import com.quickblox.messages.services.fcm.QBFcmPushListenerService
import com.quickblox.users.model.QBUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Logs the user into chat and subscribes this device to their pushes, as the login screen does. */
internal fun pushesOn(user: Users.User) {
    // A single flag serves both asynchronous calls below: onSuccess sets it, and each Users.until
    // waits for it to turn true.
    var done = false
    // One callback object is cast to each generic type the two calls expect; with type erasure the
    // unchecked casts succeed at run time. Any error fails the test by throwing an AssertionError.
    val cb = object : QBEntityCallback<Any?> {
        override fun onSuccess(r: Any?, b: Bundle?) { done = true }
        override fun onError(e: QBResponseException?) { throw AssertionError(e) }
    }
    val qb = QBUser()
    qb.id = user.qbId.toInt(); qb.login = user.qbLogin; qb.password = Constant.userPassword
    @Suppress("UNCHECKED_CAST")
    QBChatService.getInstance().login(qb, cb as QBEntityCallback<Void>)
    Users.until(what = "chat login") { done }
    // The flag must be reset here, or the subscription wait below would pass at once on the chat
    // login's success.
    done = false
    val sub = QBSubscription(QBNotificationChannel.GCM)
    sub.environment = QBEnvironment.PRODUCTION
    // The subscription is keyed to this device's ANDROID_ID, so pushes the server sends to this
    // user are addressed to the Robolectric device.
    sub.deviceUdid = android.provider.Settings.Secure.getString(RuntimeEnvironment.application.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
    sub.registrationID = "token"
    @Suppress("UNCHECKED_CAST")
    QBPushNotifications.createSubscription(sub).performAsync(cb as QBEntityCallback<ArrayList<QBSubscription>>)
    Users.until(what = "subscription") { done }
}

/** The main screen (tabs, menu, notification routing) and pushes with their dialogs. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    lateinit var me: Users.User

    @Before
    fun logIn() {
        // Stands.server is read only for its side effect; the value is discarded, but its
        // evaluation happens before any sign-up.
        Stands.server
        me = Users.signUp("Mia")
        Users.logIn(me)
    }

    private fun main(extras: Bundle? = null): MainActivity {
        val intent = Intent(RuntimeEnvironment.application, MainActivity::class.java)
        if (extras != null) intent.putExtras(extras)
        // setup() runs the create, start and resume steps, and visible() attaches the window, so
        // isVisible and getGlobalVisibleRect give real answers. settle() then lets the screen's
        // background loads finish.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().visible().get()
        settle()
        return main
    }

    /** Lets 400 ms pass on the main looper while background threads work. */
    private fun settle() {
        var n = 0
        // The predicate counts its own calls and only turns true on the ninth, so this wait never
        // depends on app state, only on how often Users.until polls.
        Users.until(10) { ++n > 8 }
    }

    private fun title(a: Activity) = a.findViewById<TextView>(R.id.txtToolbarTitle).text.toString()

    /**
     * This yields the classes of the visible fragments in fragment-manager order, compared against
     * FragmentState entries' fragment classes.
     */
    private fun shown(main: MainActivity) = main.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass }

    private fun extras(vararg kv: Pair<String, String>) = Bundle().apply { kv.forEach { putString(it.first, it.second) } }

    /**
     * Each call takes the next queued started intent off the shadow's queue, so two calls in a row
     * return two different starts.
     */
    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity

    /** The last shown dialog still on screen that holds this view. */
    private fun dialogWith(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /**
     * Both the support and the framework AlertDialog are handled. Any other dialog class gets no
     * click, but the method still settles.
     */
    private fun press(d: Dialog, which: Int) {
        when (d) {
            is android.support.v7.app.AlertDialog -> d.getButton(which).performClick()
            is android.app.AlertDialog -> d.getButton(which).performClick()
        }
        settle()
    }

    @Test
    fun tabsOpenTheirScreensAndBackGoesHome() {
        val main = main()
        assertEquals(listOf(FragmentState.F_HOME.fragment), shown(main))
        assertEquals("Home", title(main))
        // Each tab id maps to the fragment it should show and its toolbar title. Social has a null
        // title, so the title check below is skipped for it.
        val tabs = listOf(R.id.clFriends to (FragmentState.F_HEAD_FRIEND_LIST to "Friends"),
                R.id.clFamily to (FragmentState.F_FAMILY to "Family"),
                R.id.clEvents to (FragmentState.F_HEAD_EVENT to "Events"),
                R.id.clSocial to (FragmentState.F_SOCIAL to null))
        for ((tab, expected) in tabs) {
            main.findViewById<View>(tab).performClick()
            settle()
            assertEquals(listOf(expected.first.fragment), shown(main))
            if (expected.second != null) assertEquals(expected.second, title(main))
            assertTrue(main.findViewById<View>(R.id.txtToolbarTitle).getGlobalVisibleRect(Rect())) // not pushed out by the menu
        }
        // The first back from a non-Home tab returns to Home instead of closing; only a second
        // back, from Home, finishes the activity.
        main.onBackPressed()
        settle()
        assertEquals(TabTypeEnum.TAB_HOME, main.lastSelectedTab)
        assertEquals(listOf(FragmentState.F_HOME.fragment), shown(main))
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun settingsOpenedInsideMainCloseWithBack() {
        // The "openSettings" extra puts the settings fragment on top of Home. Back pops only that
        // fragment, leaving Home shown and the activity running.
        val main = main(Bundle().apply { putBoolean("openSettings", true) })
        assertEquals(FragmentState.F_SETTINGS.fragment, shown(main).last())
        assertEquals("Settings", main.supportActionBar!!.title)
        main.onBackPressed()
        settle()
        assertEquals(listOf(FragmentState.F_HOME.fragment), shown(main))
        assertTrue(!main.isFinishing)
    }

    @Test
    fun closedMainScreenStopsListening() {
        // No intent is given here. EventBus registration should exist after setup and be gone
        // after destroy; get() still returns the same instance after destroy.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(org.greenrobot.eventbus.EventBus.getDefault().isRegistered(controller.get()))
        controller.destroy()
        assertTrue(!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(controller.get()))
    }

    @Test
    fun menuOpensItsScreens() {
        val main = main()
        val items = listOf(R.id.action_invite to InviteActivity::class.java, R.id.action_event to CreateEventActivity::class.java,
                R.id.action_settings to SettingsActivity::class.java, R.id.action_invitation to EventInvitationActivity::class.java,
                R.id.action_notifications to NotificationsActivity::class.java, R.id.action_chat to ChatDialogsActivity::class.java)
        // Each menu click should start exactly one activity, and started() consumes it, so each
        // check sees only its own item's start.
        for ((id, screen) in items) {
            shadowOf(main).clickMenuItem(id)
            assertEquals(screen.name, started(main).component!!.className)
        }
    }

    @Test
    fun notificationOpensWhatItIsAbout() {
        // Every call to main() builds a fresh activity. Routing: addFriend goes to friends, like
        // to social, and comment starts CommentActivity with the postId carried over. Event shows
        // events and also starts the invitation screen, group shows groups, and an unknown type
        // stays on Home.
        assertEquals(listOf(FragmentState.F_HEAD_FRIEND_LIST.fragment), shown(main(extras("notificationType" to "addFriend"))))
        assertEquals(listOf(FragmentState.F_SOCIAL.fragment), shown(main(extras("notificationType" to "like"))))
        val comment = main(extras("notificationType" to "comment", "postId" to "p42"))
        val intent = started(comment)
        assertEquals(CommentActivity::class.java.name, intent.component!!.className)
        assertEquals("p42", intent.getStringExtra("postId"))
        val event = main(extras("notificationType" to "event"))
        assertEquals(listOf(FragmentState.F_HEAD_EVENT.fragment), shown(event))
        assertEquals(EventInvitationActivity::class.java.name, started(event).component!!.className)
        val group = main(extras("notificationType" to "group"))
        assertEquals(listOf(FragmentState.F_HEAD_GROUP.fragment), shown(group))
        // leaving the groups screen for Home leaves no "Owned / Member of" tabs
        group.findViewById<View>(R.id.clFriends).performClick()
        group.findViewById<View>(R.id.clHome).performClick()
        settle()
        assertEquals(View.GONE, group.findViewById<View>(R.id.segmentedTab).visibility)
        // an unknown type lands on Home
        assertEquals(listOf(FragmentState.F_HOME.fragment), shown(main(extras("notificationType" to "other"))))
    }

    @Test
    fun pushWithNotificationPayloadOpensItsPost() {
        val app = RuntimeEnvironment.application
        // The gcm.notification.* keys sit alongside the data keys, shaped like an FCM notification
        // payload. Exactly one system notification must result.
        QBFcmPushListenerService.deliver(app, mapOf("gcm.notification.title" to "Ann", "gcm.notification.body" to "commented on your post",
                "notificationType" to "comment", "postId" to "p7", "name" to "Ann"))
        val notes = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, notes.size)
        val tap = shadowOf(notes[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // Launching the notification's saved tap intent should reproduce the comment routing,
        // starting CommentActivity with postId "p7".
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        settle()
        val intent = started(main)
        assertEquals(CommentActivity::class.java.name, intent.component!!.className)
        assertEquals("p7", intent.getStringExtra("postId"))
    }

    @Test
    fun pushedInviteIsAcceptedForAChosenTime() {
        val ann = Users.signUp("Ann")
        Users.befriend(ann, me)
        // pushesOn subscribes this device, so Ann's invite sent through the server arrives as a
        // push and opens the invite dialog on the live main screen.
        pushesOn(me)
        main()
        Users.call(ann.token, "POST", "invite/sendInvite", mapOf("userId" to me.id))
        Users.until(what = "invite dialog") { dialogWith(R.id.btnAccept) != null }
        val invite = dialogWith(R.id.btnAccept)!!
        assertTrue(invite.findViewById<TextView>(R.id.txtInviteeName).text.contains(me.name))
        invite.findViewById<View>(R.id.btnAccept).performClick()
        settle()
        val timer = ShadowDialog.getLatestDialog()
        // The timer dialog may be either AlertDialog class. The framework one is tried first,
        // otherwise the cast to the support class throws.
        val list = (timer as? android.app.AlertDialog)?.listView ?: (timer as android.support.v7.app.AlertDialog).listView
        // The list entry at index 2 is chosen; the check below expects it to mean 15 minutes, so
        // remainingTime must fall within 840 to 900 seconds.
        list.performItemClick(list, 2, 2)
        press(timer, DialogInterface.BUTTON_POSITIVE)
        Users.until(what = "the server records the answer") {
            Users.call(ann.token, "GET", "invite/getLocation")["location"].asJsonArray.any { it.asJsonObject["userId"].asString == me.id }
        }
        // The first entry of Ann's location list is read; the wait above only proved that some
        // entry belongs to Mia.
        val left = Users.call(ann.token, "GET", "invite/getLocation")["location"].asJsonArray[0].asJsonObject["remainingTime"].asInt
        assertTrue("15 minutes, was $left s", left in 14 * 60..15 * 60)
    }

    @Test
    fun pushedInviteCanBeRejectedAndFamilyRequestAccepted() {
        val ann = Users.signUp("Ann")
        Users.befriend(ann, me)
        pushesOn(me)
        main()
        Users.call(ann.token, "POST", "invite/sendInvite", mapOf("userId" to me.id))
        Users.until(what = "invite dialog") { dialogWith(R.id.btnReject) != null }
        // Rejecting should be recorded on Mia's own notification list as a sendInvite with status
        // "Rejected", which the wait below polls for.
        dialogWith(R.id.btnReject)!!.findViewById<View>(R.id.btnReject).performClick()
        Users.until(what = "invite closed") {
            Users.call(me.token, "GET", "notification/getNotifications?page=1")["notifications"].asJsonArray
                    .any { it.asJsonObject["type"].asString == "sendInvite" && it.asJsonObject["sendInvite"].asJsonObject["status"].asString == "Rejected" }
        }
        // a family request: the dialog names who asks; accepting joins their family
        Users.call(ann.token, "POST", "family/addToFamily", mapOf("requestId" to me.id))
        // The safe calls and the comparison with true keep the poll false while no such dialog or
        // text exists yet.
        Users.until(what = "family dialog") { dialogWith(R.id.txtMessageForInvitee)?.findViewById<TextView>(R.id.txtMessageForInvitee)?.text?.startsWith("Ann") == true }
        // dialogWith picks the newest showing dialog with that button, which is the family dialog,
        // since the invite dialog was closed by the rejection.
        dialogWith(R.id.btnAccept)!!.findViewById<View>(R.id.btnAccept).performClick()
        Users.until(what = "joined the family") {
            Users.call(me.token, "GET", "user/getProfile?_id=${ann.id}")["user"].asJsonObject["isOwner"].asBoolean
        }
        // a second request gets its own dialog, answered to its own sender
        val bob = Users.signUp("Bob")
        Users.call(bob.token, "POST", "family/addToFamily", mapOf("requestId" to me.id))
        Users.until(what = "second family dialog") { dialogWith(R.id.txtMessageForInvitee)?.findViewById<TextView>(R.id.txtMessageForInvitee)?.text?.startsWith("Bob") == true }
        dialogWith(R.id.btnReject)!!.findViewById<View>(R.id.btnReject).performClick()
        // Declining Bob must leave both sides unlinked: Mia does not see Bob as owner, and Bob
        // sees Mia's familyStatus as 0.
        Users.until(what = "declined") { Users.call(me.token, "GET", "user/getProfile?_id=${bob.id}")["user"].asJsonObject.let { !it["isOwner"].asBoolean } &&
                Users.call(bob.token, "GET", "user/getProfile?_id=${me.id}")["user"].asJsonObject["familyStatus"].asInt == 0 }
    }

    @Test
    fun pushesOfOtherTypesBecomeSystemNotifications() {
        val app = RuntimeEnvironment.application
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        for (type in listOf("addFriend", "event", "group", "chat", "like")) {
            // These data-only pushes carry no gcm.notification keys. For each type, the newest
            // posted notification's tap intent must carry the same notificationType.
            QBFcmPushListenerService.deliver(app, mapOf("notificationType" to type, "name" to "Ann", "message" to "hello"))
            val note = manager.allNotifications.last()
            assertEquals(type, shadowOf(note.contentIntent).savedIntent.getStringExtra("notificationType"))
        }
    }
}
