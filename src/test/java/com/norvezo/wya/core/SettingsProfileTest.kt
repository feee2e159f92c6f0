/*
 * Robolectric tests cover the settings screen, password change, blocked-users list, actions on
 * another user's profile, the family-mode switch and the paged notifications list. Before each
 * test a fresh user "Mia" is signed up and logged in. Actions go through the UI, and then
 * Users.until polls the server through Users.call, or QBBackend, until the expected state appears,
 * because requests finish off the main thread. The helpers open any activity with string extras
 * and confirm the newest dialog. They also collect snackbar texts from the view tree and lay out a
 * RecyclerView so its rows can be found.
 */
package com.norvezo.wya.core

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.Stands
import com.norvezo.wya.Users
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.core.SettingsActivity
import com.norvezo.wya.main.home.HomeActivity
import com.norvezo.wya.main.notifications.NotificationsActivity
import com.norvezo.wya.main.settings.ChangePasswordActivity
import com.norvezo.wya.main.user_profile.BlockedFriendListActivity
import com.norvezo.wya.main.user_profile.UserProfileActivity
import com.norvezo.wya.utils.PrefrenceHelper
import com.quickblox.backend.QBBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask

/** Settings, change password, blocked list, other users' profiles, the Family tab and the notifications list. */
@RunWith(RobolectricTestRunner::class)
class SettingsProfileTest {
    lateinit var me: Users.User

    @Before
    fun logIn() {
        Stands.server
        me = Users.signUp("Mia")
        Users.logIn(me)
    }

    private fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(RuntimeEnvironment.application, type)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // setup() and visible() bring the activity to resumed with an attached window, so clicks,
        // layout and snackbar views behave as on screen.
        val a = Robolectric.buildActivity(type, intent).setup().visible().get()
        settle()
        return a
    }

    /** Lets 400 ms pass on the main looper while background threads work. */
    private fun settle() {
        var n = 0
        // The predicate turns true only on its ninth call, so the wait's length comes only from
        // the polling of Users.until.
        Users.until(10) { ++n > 8 }
    }

    private fun yes() {
        // This needs a showing dialog that is a support AlertDialog: last() throws if none is
        // showing, and the cast throws for other classes.
        val d = ShadowDialog.getShownDialogs().last { it.isShowing }
        (d as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** The texts of snackbars on this screen. */
    private fun snackbars(a: Activity): List<String> {
        val out = ArrayList<String>()
        // The whole decor view tree is walked recursively, so every attached snackbar text is
        // collected, including older ones not yet dismissed.
        fun walk(v: View) {
            if (v.id == R.id.snackbar_text) out.add((v as TextView).text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return out
    }

    /**
     * The profile is fetched as seen by `by` (Mia by default), so relation fields such as
     * isFriend, familyStatus and isOwner are relative to that viewer.
     */
    private fun profile(of: Users.User, by: Users.User = me) = Users.call(by.token, "GET", "user/getProfile?_id=${of.id}")["user"].asJsonObject

    private fun rows(rv: RecyclerView): Int {
        // A fixed 1080 by 1920 measure and layout binds the view holders, which
        // findViewHolderForAdapterPosition needs afterwards. The count returned is the adapter's
        // total, not just the rows on screen, and 0 while no adapter is set.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv.adapter?.itemCount ?: 0
    }

    @Test
    fun settingsShowProfileAndTurnNotificationsOffAndOn() {
        // A push subscription is created first, so turning notifications off can be checked by the
        // subscription list becoming empty, and on again by it filling.
        pushesOn(me)
        val settings = open(SettingsActivity::class.java)
        assertEquals(me.name, settings.findViewById<EditText>(R.id.edtName).text.toString())
        assertEquals(me.email, settings.findViewById<TextView>(R.id.edtEmail).text.toString())
        // The default family label is expected to be the user's name followed by " family".
        assertEquals("Mia family", settings.findViewById<TextView>(R.id.txtFamilyMode).text.toString())
        val switch = settings.findViewById<SwitchCompat>(R.id.switchNotification)
        assertTrue(switch.isChecked)
        // Each switch click asks for confirmation, and only the positive answer sends the change.
        // Each state is then awaited both on the server flag and on the chat backend's
        // subscriptions.
        switch.performClick()
        yes()
        Users.until(what = "notifications off") { !profile(me)["notification"].asBoolean && QBBackend.get().getSubscriptions(me.qbId.toInt()).isEmpty() }
        Users.until(what = "snackbar") { snackbars(settings).contains("Notifications are off") }
        switch.performClick()
        yes()
        Users.until(what = "notifications on") { profile(me)["notification"].asBoolean && QBBackend.get().getSubscriptions(me.qbId.toInt()).isNotEmpty() }
        // cancel puts the switch back and sends nothing
        switch.performClick()
        settle()
        (ShadowDialog.getShownDialogs().last { it.isShowing } as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertTrue(switch.isChecked)
        assertTrue(profile(me)["notification"].asBoolean)
    }

    @Test
    fun settingsEditNameAndFamilyName() {
        // A stored picture URL is set before the screen opens, so the check at the end can show
        // that saving a name leaves it alone.
        PrefrenceHelper(RuntimeEnvironment.application).setValueString("user_image", "http://127.0.0.1/pic.jpg")
        val settings = open(SettingsActivity::class.java)
        val edit = settings.findViewById<TextView>(R.id.tvUpdateProfile)
        assertEquals("Edit", edit.text.toString())
        // The first click enters edit mode and the second saves. Both name and family name must
        // reach the server, and the name must also reach local preferences.
        edit.performClick()
        settings.findViewById<EditText>(R.id.edtName).setText("Mia Rose")
        settings.findViewById<TextView>(R.id.txtFamilyMode).text = "The Roses"
        edit.performClick()
        Users.until(what = "profile saved") { profile(me)["name"].asString == "Mia Rose" }
        assertEquals("The Roses", profile(me)["familyName"].asString)
        Users.until(what = "name stored") { PrefrenceHelper(settings).getValueString("name") == "Mia Rose" }
        // a name-only update keeps the stored picture
        assertEquals("http://127.0.0.1/pic.jpg", PrefrenceHelper(settings).getValueString("user_image"))
    }

    /** Picks and crops a new picture in edit mode; returns the edit/save button. */
    private fun newPicture(settings: Activity): TextView {
        val edit = settings.findViewById<TextView>(R.id.tvUpdateProfile)
        edit.performClick()
        settings.findViewById<View>(R.id.imgProfileWithText).performClick()
        val choose = ShadowDialog.getShownDialogs().last { it.isShowing } as android.support.v7.app.AlertDialog
        // The chooser entry at index 1 is expected to start an ACTION_PICK for a result, as
        // asserted below.
        choose.listView.performItemClick(choose.listView, 1, 1)
        val pick = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A real 40 by 40 PNG file is written, so the app gets a decodable image from the returned
        // file URI.
        val png = java.io.File.createTempFile("picture", ".png")
        png.outputStream().use { android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(png)))
        val cropAsked = shadowOf(settings).nextStartedActivityForResult
        // Returning the picked file makes the app start the cropper for a result. That activity is
        // actually run here, and its own result code and intent are handed back to settings.
        val crop = Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity::class.java, cropAsked.intent).setup().get()
        shadowOf(crop).clickMenuItem(2)
        shadowOf(settings).receiveResult(cropAsked.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // The edit button is returned while still in edit mode, so the caller's click saves the
        // cropped picture.
        return edit
    }

    @Test
    fun settingsUploadNewPicture() {
        val settings = open(SettingsActivity::class.java)
        newPicture(settings).performClick()
        Users.until(what = "picture uploaded") { profile(me)["userImage"].asString.isNotEmpty() }
        val url = profile(me)["userImage"].asString
        // The stored URL must be fetchable and return a non-empty body, showing the upload really
        // happened.
        assertTrue(java.net.URL(url).readBytes().isNotEmpty())
    }

    @Test
    fun settingsPictureWhoseUploadIsRefusedIsNotSaved() {
        val settings = open(SettingsActivity::class.java)
        val save = newPicture(settings)
        val uploads = ArrayList<Runnable>()
        // AsyncTask runnables are queued in this list instead of run, which halts the upload
        // between getting its address and sending.
        ShadowPausedAsyncTask.overrideExecutor { uploads.add(it) }
        save.performClick()
        Users.until(what = "the upload started") { uploads.isNotEmpty() }
        // The pre-signed address is good for one upload; used up, it answers as an expired one does.
        val address = java.net.URL(com.norvezo.wya.utils.SharedPreferenceUtil.getString("profile_picture_url", ""))
        (address.openConnection() as java.net.HttpURLConnection).run { requestMethod = "PUT"; doOutput = true; outputStream.close(); responseCode }
        // Only now does the held upload run, against the spent address. The app must report the
        // refusal and leave userImage empty on the server.
        uploads.forEach { it.run() }
        Users.until(what = "the refusal") { snackbars(settings).contains("The picture could not be uploaded") }
        assertEquals("", profile(me)["userImage"].asString)
    }

    @Test
    fun settingsOpenPasswordAndBlockedListShareAndLogOut() {
        val settings = open(SettingsActivity::class.java)
        settings.findViewById<View>(R.id.txtChangePassword).performClick()
        // Each click should start one activity, and nextStartedActivity consumes it, so each
        // assertion sees only its own click's start.
        assertEquals(ChangePasswordActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        settings.findViewById<View>(R.id.clBlockedUsers).performClick()
        assertEquals(BlockedFriendListActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        settings.findViewById<View>(R.id.btnTellAFriend).performClick()
        // The share button starts a chooser that wraps an ACTION_SEND intent in EXTRA_INTENT,
        // whose text must contain a Play Store link.
        val share = shadowOf(settings).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"))
        settings.findViewById<View>(R.id.btnLogout).performClick()
        yes()
        // peekNextStartedActivity looks without consuming, so the poll can repeat until logout has
        // started HomeActivity. The stored access token must then be empty.
        Users.until(what = "login screen") { shadowOf(settings).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name }
        assertEquals("", PrefrenceHelper(settings).getValueString("access_token"))
        assertTrue(settings.isFinishing)
    }

    @Test
    fun ownProfileShowsSettingsAndLogsOut() {
        // With Mia's own id, the profile screen hosts the settings fragment in flUserProfile, so
        // its views are looked up in that fragment's view.
        val screen = open(UserProfileActivity::class.java, "_id" to me.id)
        val settings = screen.supportFragmentManager.findFragmentById(R.id.flUserProfile)!!.view!!
        assertEquals(me.name, settings.findViewById<EditText>(R.id.edtName).text.toString())
        settings.findViewById<View>(R.id.btnLogout).performClick()
        yes()
        Users.until(what = "login screen") { shadowOf(screen).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name }
        assertEquals("", PrefrenceHelper(screen).getValueString("access_token"))
    }

    @Test
    fun changePasswordRefusesMistakesAndChangesIt() {
        val screen = open(ChangePasswordActivity::class.java)
        fun tryWith(old: String, new: String, confirm: String) {
            screen.findViewById<EditText>(R.id.edtOldPassword).setText(old)
            screen.findViewById<EditText>(R.id.edtNewPassword).setText(new)
            screen.findViewById<EditText>(R.id.edtConfirmPassword).setText(confirm)
            screen.findViewById<View>(R.id.btnChangePassword).performClick()
            settle()
        }
        // The first two cases fail locally and set errors on their input layouts. The wrong old
        // password is only refused by the server, as a snackbar. "secret1" is taken as the
        // password Users.signUp gives.
        tryWith("", "newer1", "newer1")
        assertEquals(screen.getString(R.string.error_empty_old_password), screen.findViewById<TextInputLayout>(R.id.inputLayoutOldPassword).error)
        tryWith("secret1", "newer1", "newer2")
        assertEquals(screen.getString(R.string.error_match_confirm_password), screen.findViewById<TextInputLayout>(R.id.inputLayoutConfirmPassword).error)
        tryWith("wrong", "newer1", "newer1")
        Users.until(what = "refused") { snackbars(screen).contains("The old password is wrong") }
        tryWith("secret1", "newer1", "newer1")
        Users.until(what = "changed") { snackbars(screen).contains("Your password was changed") }
        // Logging in with "newer1" through the API confirms the server really stored the new
        // password.
        Users.call(null, "POST", "user/login", mapOf("email" to me.email, "password" to "newer1"))
    }

    @Test
    fun blockedListShowsBlockedUsersAndUnblocks() {
        val ann = Users.signUp("Ann")
        val bob = Users.signUp("Bob")
        // Both users are blocked through the API, so the list screen must load two rows from the
        // server.
        for (u in listOf(ann, bob)) Users.call(me.token, "POST", "friend/blockOrUnblockFriend", mapOf("userId" to u.id, "block" to "true"))
        val screen = open(BlockedFriendListActivity::class.java)
        val rv = screen.findViewById<RecyclerView>(R.id.rvGroupMembers)
        Users.until(what = "blocked list") { rows(rv) == 2 }
        // Removing row 0 after confirmation leaves one row on screen and one blocked member on the
        // server. Removing the last row shows the empty-list text.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnRemove).performClick()
        yes()
        Users.until(what = "unblocked") { rows(rv) == 1 }
        assertEquals(1, Users.call(me.token, "GET", "user/getBlockedUsers")["members"].asJsonArray.size())
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnRemove).performClick()
        yes()
        Users.until(what = "empty list") { screen.findViewById<View>(R.id.tvNoGroupMembers).visibility == View.VISIBLE }
        assertEquals(screen.getString(R.string.no_blocked_friends), screen.findViewById<TextView>(R.id.tvNoGroupMembers).text.toString())
    }

    @Test
    fun profileShowsUserAndUnfriends() {
        val ann = Users.signUp("Ann")
        Users.befriend(ann, me)
        val screen = open(UserProfileActivity::class.java, "_id" to ann.id)
        Users.until(what = "profile") { screen.findViewById<TextView>(R.id.edtName).text.toString() == "Ann" }
        assertEquals(ann.email, screen.findViewById<TextView>(R.id.edtEmail).text.toString())
        // A confirmed unfriend must clear isFriend on the server, and the profile screen then
        // closes itself.
        screen.findViewById<View>(R.id.btnUnFriend).performClick()
        yes()
        Users.until(what = "unfriended") { !profile(ann)["isFriend"].asBoolean }
        Users.until(what = "closed") { screen.isFinishing }
    }

    @Test
    fun profileBlocks() {
        val ann = Users.signUp("Ann")
        Users.befriend(ann, me)
        val screen = open(UserProfileActivity::class.java, "_id" to ann.id)
        Users.until(what = "profile") { screen.findViewById<TextView>(R.id.edtName).text.toString() == "Ann" }
        screen.findViewById<View>(R.id.btnBlock).performClick()
        yes()
        Users.until(what = "blocked") { profile(ann)["isBlockedByLoggedInUser"].asBoolean }
        // Blocking must set the server flag and also switch the button's label to the blocked
        // string.
        Users.until(what = "button") { screen.findViewById<TextView>(R.id.btnBlock).text.toString() == screen.getString(R.string.blocked) }
    }

    @Test
    fun chatBlockFromTheProfileIsLiftedFromTheBlockedList() {
        val ann = Users.signUp("Ann")
        Users.befriend(ann, me)
        Users.chatLogIn(me)
        // This reads the rule for Ann's chat id in Mia's "public" privacy list, or null while none
        // exists. Blocking from the profile must make it deny, and unblocking from the list must
        // make it allow.
        val annRule = { QBBackend.get().getPrivacyList(me.qbId.toInt(), "public")?.items?.firstOrNull { it.valueForType == ann.qbId } }
        val profile = open(UserProfileActivity::class.java, "_id" to ann.id)
        Users.until(what = "profile") { profile.findViewById<TextView>(R.id.edtName).text.toString() == "Ann" }
        profile.findViewById<View>(R.id.btnBlock).performClick()
        yes()
        Users.until(what = "blocked in chat") { annRule()?.isAllow == false }
        val screen = open(BlockedFriendListActivity::class.java)
        val rv = screen.findViewById<RecyclerView>(R.id.rvGroupMembers)
        Users.until(what = "blocked list") { rows(rv) == 1 }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnRemove).performClick()
        yes()
        Users.until(what = "unblocked in chat") { annRule()?.isAllow == true }
    }

    @Test
    fun profileAsksIntoFamilyRemovesAndLeaves() {
        val ann = Users.signUp("Ann")
        Users.befriend(ann, me)
        var screen = open(UserProfileActivity::class.java, "_id" to ann.id)
        // The lambda captures the var itself, so after screen is reassigned below, family() reads
        // the button of the newly opened profile.
        val family = { screen.findViewById<TextView>(R.id.btnFamily).text.toString() }
        Users.until(what = "profile") { family() == screen.getString(R.string.lbl_send_request) }
        screen.findViewById<View>(R.id.btnFamily).performClick()
        Users.until(what = "request sent") { family() == screen.getString(R.string.lbl_request_sent) }
        // familyStatus 1 here marks a pending request, as seen by Mia.
        assertEquals(1, profile(ann)["familyStatus"].asInt)
        // Ann accepts through the API. The profile is reopened so the button is rebound from fresh
        // data and shows the remove label.
        Users.call(ann.token, "POST", "family/respondToFamilyRequest", mapOf("userId" to me.id, "accept" to true))
        screen = open(UserProfileActivity::class.java, "_id" to ann.id)
        Users.until(what = "in family") { family() == screen.getString(R.string.lbl_remove) }
        screen.findViewById<View>(R.id.btnFamily).performClick()
        Users.until(what = "removed") { profile(ann)["familyStatus"].asInt == 0 }
        // Ann's family: Mia leaves it from Ann's profile
        Users.call(ann.token, "POST", "family/addToFamily", mapOf("requestId" to me.id))
        Users.call(me.token, "POST", "family/respondToFamilyRequest", mapOf("userId" to ann.id, "accept" to true))
        screen = open(UserProfileActivity::class.java, "_id" to ann.id)
        Users.until(what = "owner row") { screen.findViewById<View>(R.id.rlAdddedToFamily).visibility == View.VISIBLE }
        assertEquals("Leave from Ann Family", screen.findViewById<TextView>(R.id.tvFamilyOwner).text.toString())
        screen.findViewById<View>(R.id.btnLeft).performClick()
        (ShadowDialog.getShownDialogs().last { it.isShowing } as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Users.until(what = "left") { !profile(ann)["isOwner"].asBoolean }
    }

    @Test
    fun familyTabShowsAndChangesFamilyMode() {
        val main = open(MainActivity::class.java)
        main.findViewById<View>(R.id.clFamily).performClick()
        settle()
        val switch = main.findViewById<SwitchCompat>(R.id.switchFamilyMode)
        // Family mode starts off. One click, with no dialog, must turn it on at the server, and
        // the switch must stay checked.
        assertFalse(switch.isChecked)
        switch.performClick()
        Users.until(what = "family mode on") { Users.call(me.token, "GET", "family/getMyFamilyMode")["data"].asJsonObject["familyMode"].asBoolean }
        assertTrue(switch.isChecked)
    }

    @Test
    fun notificationsListPagesDeletesAndOpens() {
        // Twelve friend requests produce twelve notifications, more than the ten that page 1
        // holds.
        val others = (1..12).map { Users.signUp("Friend $it") }
        for (u in others) Users.call(u.token, "POST", "friend/addFriend", mapOf("friends" to listOf(me.id)))
        val screen = open(NotificationsActivity::class.java)
        val rv = screen.findViewById<RecyclerView>(R.id.rvNotifications)
        Users.until(what = "page 1") { rows(rv) == 10 }
        rv.scrollToPosition(9)
        // Scrolling a little inside every poll keeps asking the list for its next page until all
        // 12 rows (10 plus 2) are loaded.
        Users.until(what = "page 2") { rows(rv).also { rv.scrollBy(0, 50) } == 12 }
        val first = rv.findViewHolderForAdapterPosition(0)!!.itemView
        // Row 0 must be the newest notification, from the last sender, "Friend 12".
        assertTrue(first.findViewById<TextView>(R.id.tvNotificationName).text.contains("Friend 12"))
        first.findViewById<View>(R.id.ivDelete).performClick()
        yes()
        // A confirmed delete must drop the list to 11 rows and the server's total to 11.
        Users.until(what = "deleted") { rows(rv) == 11 }
        assertEquals(11, Users.call(me.token, "GET", "notification/getNotifications?page=1")["paginationDetail"].asJsonObject["total"].asInt)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.mainLayout).performClick()
        // Tapping a row must open MainActivity with the row's notification type, which is
        // addFriend for all of these.
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("addFriend", opened.getStringExtra("notificationType"))
    }
}
