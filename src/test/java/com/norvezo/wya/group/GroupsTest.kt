/*
 * Drives the group screens under Robolectric and checks the UI, the server's group records and the
 * QuickBlox chat dialog behind each group. Before each test, me, Ann, Bob and Cid are signed up,
 * the other three are made my friends, and the stored upload addresses are reset. Tests create
 * groups straight through the server with group, open screens via MainActivity, a push or intents
 * built by details, and then tap through. pickPicture and confirm script the picture-picking flow
 * and the yes/no dialogs. Each UI check waits through Users.until. Results are read back with
 * groups, memberNames, occupants, chatTexts and imageBytes, and names are filtered by the stamp
 * where other tests' groups may also show up.
 */
package com.norvezo.wya.group

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.support.design.widget.TextInputLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.norvezo.wya.R
import com.norvezo.wya.Screens
import com.norvezo.wya.Stands
import com.norvezo.wya.Users
import com.norvezo.wya.main.core.MainActivity
import com.norvezo.wya.main.events.createevent.addparticipants.AddParticipantsActivity
import com.norvezo.wya.main.group.HeadGroupFragment
import com.norvezo.wya.main.group.contributor.ContributorFragment
import com.norvezo.wya.main.group.creategroup.CreateGroupActivity
import com.norvezo.wya.main.group.groupdetails.GroupDetailsActivity
import com.norvezo.wya.main.group.owned.OwnedFragment
import com.norvezo.wya.main.user_profile.UserProfileActivity
import com.norvezo.wya.service.FcmPushListenerService
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.quickblox.backend.QBBackend
import com.quickblox.core.request.QBRequestGetBuilder
import com.theartofdev.edmodo.cropper.CropImageActivity
import okhttp3.OkHttpClient
import okhttp3.Request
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    /**
     * Six-digit suffix from the nano clock that marks this run's users and groups.
     */
    private val stamp = System.nanoTime().toString().takeLast(6)
    lateinit var me: Users.User
    lateinit var ann: Users.User
    lateinit var bob: Users.User
    /**
     * Me, Ann, Bob and Cid are recreated for every test; Ann, Bob and Cid start as my friends but
     * in no group.
     */
    lateinit var cid: Users.User

    @Before
    fun signUp() {
        Stands.server
        me = Users.signUp("Me $stamp")
        ann = Users.signUp("Ann $stamp")
        bob = Users.signUp("Bob $stamp")
        cid = Users.signUp("Cid $stamp")
        for (f in listOf(ann, bob, cid)) Users.befriend(f, me)
        // SharedPreferenceUtil keeps the first test's preferences for the whole run; start each test without upload addresses.
        Users.logIn(me)
        // Tests that upload a picture wait until group_picture_url is non-empty, so blanking it
        // here makes that wait depend on an address fetched in the current test.
        SharedPreferenceUtil.putValue("group_picture_url", "")
        SharedPreferenceUtil.putValue("group_image_url", "")
    }

    /**
     * Page 1 of the groups the server lists for the user, each as a JsonObject with fields such as
     * _id, name, image and dialogId.
     */
    private fun groups(user: Users.User) =
        Users.call(user.token, "GET", "group/getGroups?q=&page=1")["groups"].asJsonArray.map { it.asJsonObject }

    /** Creates a group through the server as owner; returns it as getGroups lists it. */
    private fun group(owner: Users.User, name: String, vararg members: Users.User): JsonObject {
        Users.call(owner.token, "POST", "group/createGroup", mapOf("name" to name, "image" to "", "participants" to members.map { it.id }))
        // first throws if the new group is not on page 1 of the owner's list.
        return groups(owner).first { it["name"].asString == name }
    }

    /**
     * getGroupDetail wraps the group in a one-element "groups" array; the member names come back
     * in the server's order, which the tests assert exactly.
     */
    private fun memberNames(owner: Users.User, g: JsonObject) =
        Users.call(owner.token, "GET", "group/getGroupDetail?groupid=" + g["_id"].asString)["groups"].asJsonArray[0]
            .asJsonObject["members"].asJsonArray.map { it.asJsonObject["name"].asString }

    /**
     * The set of QuickBlox user ids in the group's chat dialog, as seen by user; qbId is stored as
     * text and turned into an Int.
     */
    private fun occupants(user: Users.User, g: JsonObject) =
        QBBackend.get().getDialog(user.qbId.toInt(), g["dialogId"].asString).occupants.toSet()

    /**
     * Message bodies of the group's chat history as me sees it, in the order getHistory returns
     * them.
     */
    private fun chatTexts(g: JsonObject) =
        QBBackend.get().getHistory(me.qbId.toInt(), g["dialogId"].asString, QBRequestGetBuilder()).map { it.body }

    private fun row(list: RecyclerView, i: Int): View {
        list.scrollToPosition(i)
        Users.until { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun names(list: RecyclerView, id: Int) =
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(id).text.toString() }

    private fun snackbar(a: Activity): String? = a.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    /**
     * Logs the user in to the app and to chat, starts MainActivity, then opens the details screen
     * with the group's id and name and the given admin flag. The flag comes from the caller, not
     * from the server. Returns once the members list has an adapter.
     */
    private fun details(user: Users.User, g: JsonObject, admin: Boolean): GroupDetailsActivity {
        Users.logIn(user)
        Users.chatLogIn(user)
        Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        val intent = Intent(RuntimeEnvironment.application, GroupDetailsActivity::class.java)
            .putExtra("group_id", g["_id"].asString).putExtra("group_name", g["name"].asString).putExtra("is_admin", admin)
        val screen = Robolectric.buildActivity(GroupDetailsActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rvGroupMembers)
        Users.until(what = "the members") { list.adapter != null }
        return screen
    }

    /** Taps the picture, chooses the gallery, picks a picture and crops it. */
    private fun pickPicture(create: CreateGroupActivity) {
        create.findViewById<View>(R.id.ivGroup).performClick()
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks option 1 of the picture options dialog.
        options.listView.performItemClick(null, 1, 1L)
        val picture = File(create.cacheDir, "pick.png")
        // A real 250x140 PNG is written to the cache dir so the crop screen has an image file to
        // load.
        FileOutputStream(picture).use { Bitmap.createBitmap(250, 140, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pick = shadowOf(create).nextStartedActivityForResult
        // Answers the gallery request with the file's Uri, which makes the create screen start the
        // crop screen for a result.
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val cropRequest = shadowOf(create).nextStartedActivityForResult
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest.intent).setup().get()
        crop.onOptionsItemSelected(RoboMenuItem(2))
        // The crop screen's own result code and intent are passed back to the create screen, as if
        // the crop had finished and returned.
        shadowOf(create).receiveResult(cropRequest.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    /**
     * Downloads url, fails unless the status is 200, and returns the body. use closes the response
     * afterwards.
     */
    private fun imageBytes(url: String) =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code()); it.body()!!.bytes() }

    /**
     * Taps the positive or negative button of the most recent AlertDialog.
     */
    private fun confirm(yes: Boolean) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(if (yes) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
    }

    @Test
    fun groupsScreenFromItsNotificationListsOwnedAndContributorGroups() {
        // Me owns Alpha and Beta and is a member of Gamma and Delta. Other does not include me, so
        // it must appear in neither list.
        group(me, "Alpha $stamp", ann)
        group(me, "Beta $stamp", bob)
        val gamma = group(ann, "Gamma $stamp", me)
        group(bob, "Delta $stamp", me)
        group(bob, "Other $stamp", cid)
        Users.logIn(me)
        val push = Bundle()
        push.putString("notificationType", "group")
        push.putString("name", ann.name)
        push.putString("message", "added you to the group Gamma $stamp")
        // Runs the push service once with the bundle as intent extras, so it posts a group
        // notification.
        Robolectric.buildService(FcmPushListenerService::class.java, Intent().putExtras(push)).create().startCommand(0, 1).destroy()
        val notices = shadowOf(RuntimeEnvironment.application.getSystemService(NotificationManager::class.java)).allNotifications
        // The intent inside the last notification's PendingIntent is what a tap on it would
        // launch.
        val tapped = shadowOf(notices.last().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tapped.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, tapped).setup().get()
        Users.until(what = "the groups screen") { main.supportFragmentManager.findFragmentByTag(HeadGroupFragment::class.java.name)?.view != null }
        val head = main.supportFragmentManager.findFragmentByTag(HeadGroupFragment::class.java.name)!!
        assertEquals(1, head.view!!.findViewById<ViewPager>(R.id.viewpager).currentItem) // opens on "Member of"
        val owned = head.childFragmentManager.fragments.first { it is OwnedFragment }.view!!.findViewById<RecyclerView>(R.id.rvGroups)
        val contributor = head.childFragmentManager.fragments.first { it is ContributorFragment }.view!!.findViewById<RecyclerView>(R.id.rvGroups)
        Users.until(what = "both lists") { owned.adapter != null && contributor.adapter != null }
        // Lists are filtered by the stamp because groups from other runs may share the lists. The
        // order must be creation order.
        assertEquals(listOf("Alpha $stamp", "Beta $stamp"), names(owned, R.id.tvGroupName).filter { it.endsWith(stamp) })
        assertEquals(listOf("Gamma $stamp", "Delta $stamp"), names(contributor, R.id.tvGroupName).filter { it.endsWith(stamp) })

        // Opening Gamma, which Ann owns, must pass is_admin false; true is used as the default so
        // a missing extra fails.
        row(contributor, names(contributor, R.id.tvGroupName).indexOf("Gamma $stamp")).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(GroupDetailsActivity::class.java.name, opened.component!!.className)
        assertEquals(gamma["_id"].asString, opened.getStringExtra("group_id"))
        assertFalse(opened.getBooleanExtra("is_admin", true))
    }

    @Test
    fun groupsScreenOpenedAgainByAPushShowsItsToolbarTabAndGroupsNow() {
        // Me is already logged in from the setup; the intent extra alone is what opens the groups
        // screen.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("notificationType", "group")).setup()
        val main = controller.get()
        val head = { main.supportFragmentManager.findFragmentByTag(HeadGroupFragment::class.java.name) }
        Users.until(what = "the groups screen") { head()?.isVisible == true }
        // no bottom tab is the groups screen's, so Home, marked before the push, opens again
        main.findViewById<View>(R.id.clHome).performClick()
        Users.until(what = "Home") { head()!!.isHidden }
        // Leaves Home for Events, so the next push arrives while another tab is showing.
        main.findViewById<View>(R.id.clEvents).performClick()
        // Created while the screen is hidden, so Pub Quiz only shows if the second push reloads
        // the list.
        group(ann, "Pub Quiz $stamp", me)
        // Delivers the push intent to the running activity instead of starting a new one.
        controller.newIntent(Intent().putExtra("notificationType", "group"))
        Users.until(what = "the groups screen again") { head()!!.isVisible }
        assertEquals("Groups", main.findViewById<TextView>(R.id.txtToolbarTitle).text.toString())
        assertTrue(main.findViewById<View>(R.id.ivAdd).isShown && main.findViewById<View>(R.id.ivNotification).isShown)
        val pager = head()!!.view!!.findViewById<ViewPager>(R.id.viewpager)
        assertEquals(1, pager.currentItem)
        val contributor = head()!!.childFragmentManager.fragments.first { it is ContributorFragment }.view!!.findViewById<RecyclerView>(R.id.rvGroups)
        Users.until(what = "Pub Quiz") { contributor.adapter != null && "Pub Quiz $stamp" in names(contributor, R.id.tvGroupName) }
        // a push while it is shown on "Owned" turns to "Member of"
        pager.currentItem = 0
        controller.newIntent(Intent().putExtra("notificationType", "group"))
        // The switch back to "Member of" is checked right away, without a wait.
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun groupsScreenShowsEmptyTextsWithoutGroups() {
        Users.logIn(me)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("notificationType", "group")).setup().get()
        Users.until(what = "the groups screen") { main.supportFragmentManager.findFragmentByTag(HeadGroupFragment::class.java.name)?.view != null }
        val head = main.supportFragmentManager.findFragmentByTag(HeadGroupFragment::class.java.name)!!
        // Collects the empty text view of every child fragment; the wait below needs all of them
        // visible.
        val empty = head.childFragmentManager.fragments.map { it.view!!.findViewById<TextView>(R.id.tvNoGroups) }
        Users.until(what = "both empty texts") { empty.all { it.visibility == View.VISIBLE } }
        val contributor = head.childFragmentManager.fragments.first { it is ContributorFragment }.view!!.findViewById<TextView>(R.id.tvNoGroups)
        assertEquals(main.getString(R.string.lbl_no_contributor_group), contributor.text.toString())
    }

    @Test
    fun createGroupWithPictureAndFriendsMakesItsGroupChat() {
        Users.logIn(me)
        Users.chatLogIn(me)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("notificationType", "group")).setup().get()
        Users.until(what = "the groups screen") { main.supportFragmentManager.findFragmentByTag(HeadGroupFragment::class.java.name)?.view != null }
        assertTrue(main.findViewById<View>(R.id.ivAdd).isShown)
        main.findViewById<View>(R.id.ivAdd).performClick()
        val create = Robolectric.buildActivity(CreateGroupActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        create.findViewById<EditText>(R.id.edtGroupName).setText("Hikers $stamp")
        // Waits for the upload address to be stored before picking, since the picture upload needs
        // it.
        Users.until(what = "an upload address") { SharedPreferenceUtil.getString("group_picture_url", "")!!.isNotEmpty() }
        pickPicture(create)

        create.findViewById<View>(R.id.btnGrpNext).performClick()
        Users.until(what = "the friend picker") { Screens.startedForResult(create, AddParticipantsActivity::class.java) } // MainActivity's start of this screen is listed too
        val pickRequest = shadowOf(create).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(AddParticipantsActivity::class.java, pickRequest.intent).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.rvEventParticipants)
        Users.until(what = "my friends") { list.adapter?.itemCount == 3 }
        assertEquals(listOf(ann.name, bob.name, cid.name), names(list, R.id.chkTextParticipantName))
        // Ticks Ann and Bob but not Cid.
        row(list, 0).findViewById<View>(R.id.chkTextParticipantName).performClick()
        row(list, 1).findViewById<View>(R.id.chkTextParticipantName).performClick()
        // Runs main-looper work due within the next 1.1 s before Done is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        picker.findViewById<View>(R.id.tvDone).performClick()
        Users.until(what = "the group") { picker.isFinishing }
        // The picker's result is handed back to the create screen, which then finishes once the
        // group is made.
        shadowOf(create).receiveResult(pickRequest.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        Users.until(what = "the create screen to close") { create.isFinishing }

        val made = groups(me).first { it["name"].asString == "Hikers $stamp" }
        // Members are me followed by the ticked friends, in that order.
        assertEquals(listOf(me.name, ann.name, bob.name), memberNames(me, made))
        assertTrue(imageBytes(made["image"].asString).isNotEmpty())
        // The group's chat dialog holds exactly me, Ann and Bob.
        assertEquals(setOf(me.qbId.toInt(), ann.qbId.toInt(), bob.qbId.toInt()), occupants(me, made))
    }

    @Test
    fun createGroupWithoutPictureOrFriends() {
        // A fresh user with no friends, so the picker's list stays empty.
        val loner = Users.signUp("Loner $stamp")
        Users.logIn(loner)
        Users.chatLogIn(loner)
        Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        val create = Robolectric.buildActivity(CreateGroupActivity::class.java).setup().get()
        create.findViewById<EditText>(R.id.edtGroupName).setText("Solo $stamp")
        create.findViewById<View>(R.id.btnGrpNext).performClick()
        // The picker request is read without waiting, so a valid name starts it during the tap.
        val pickRequest = shadowOf(create).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(AddParticipantsActivity::class.java, pickRequest.intent).setup().get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60)); Thread.sleep(50) } // the empty friend list arrives
        // Done with nobody ticked still creates the group here.
        picker.findViewById<View>(R.id.tvDone).performClick()
        Users.until(what = "the group") { picker.isFinishing }
        val made = groups(loner).first { it["name"].asString == "Solo $stamp" }
        // No picture was picked, so the stored image is the empty string and the owner is the only
        // member.
        assertEquals("", made["image"].asString)
        assertEquals(listOf(loner.name), memberNames(loner, made))
    }

    @Test
    fun createGroupAsksForAName() {
        Users.logIn(me)
        val create = Robolectric.buildActivity(CreateGroupActivity::class.java).setup().get()
        // A name of only spaces counts as empty.
        create.findViewById<EditText>(R.id.edtGroupName).setText("   ")
        create.findViewById<View>(R.id.btnGrpNext).performClick()
        assertEquals(create.getString(R.string.error_empty_grpname), create.findViewById<TextInputLayout>(R.id.inputLayoutGroupName).error)
        // Null means no picker was started for a result.
        assertEquals(null, shadowOf(create).nextStartedActivityForResult)
    }

    @Test
    fun groupDetailsShowTheMembersAndOpenAProfile() {
        val g = group(me, "Runners $stamp", ann, bob)
        val screen = details(me, g, true)
        val list = screen.findViewById<RecyclerView>(R.id.rvGroupMembers)
        assertEquals("Runners $stamp", screen.findViewById<TextView>(R.id.tvToolabrTitle).text.toString())
        assertEquals(listOf(me.name, ann.name, bob.name), names(list, R.id.tvMemberName))
        // Row 0 is me, the owner, so it has no remove button; other members' rows do.
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.btnRemove).visibility)
        assertEquals(View.VISIBLE, row(list, 1).findViewById<View>(R.id.btnRemove).visibility)
        assertEquals(screen.getString(R.string.lbl_delete_group), screen.findViewById<TextView>(R.id.tvDeleteGroup).text.toString())

        row(list, 2).performClick()
        val profile = shadowOf(screen).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(bob.id, profile.getStringExtra("_id"))

        // The same group opened as Ann with is_admin false hides editing and adding, turns delete
        // into leave, and hides every remove button.
        val asMember = details(ann, g, false)
        assertEquals(View.GONE, asMember.findViewById<View>(R.id.ivEdit).visibility)
        assertEquals(View.GONE, asMember.findViewById<View>(R.id.ivAddMember).visibility)
        assertEquals(asMember.getString(R.string.lbl_leave_group), asMember.findViewById<TextView>(R.id.tvDeleteGroup).text.toString())
        assertEquals(View.GONE, row(asMember.findViewById(R.id.rvGroupMembers), 2).findViewById<View>(R.id.btnRemove).visibility)
    }

    @Test
    fun renameGroupIRunAndNothingChangedIsRefused() {
        val g = group(me, "Old $stamp", ann)
        val screen = details(me, g, true)
        screen.findViewById<View>(R.id.ivEdit).performClick()
        val edit = Robolectric.buildActivity(CreateGroupActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertEquals("Old $stamp", edit.findViewById<EditText>(R.id.edtGroupName).text.toString())
        // Next with the name unchanged is refused with the group_not_changed snackbar.
        edit.findViewById<View>(R.id.btnGrpNext).performClick()
        Users.until { snackbar(edit) != null }
        assertEquals(edit.getString(R.string.group_not_changed), snackbar(edit))

        edit.findViewById<EditText>(R.id.edtGroupName).setText("New $stamp")
        edit.findViewById<View>(R.id.btnGrpNext).performClick()
        Users.until(what = "the reply") { snackbar(edit) == "Group New $stamp updated" }
        val renamed = groups(me).first { it["_id"].asString == g["_id"].asString }
        assertEquals("New $stamp", renamed["name"].asString)
        // A rename leaves the empty image as it was.
        assertEquals("", renamed["image"].asString)
        // back on the details screen, Edit again starts from the new name
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen)
        Users.until(what = "the new title") { screen.findViewById<TextView>(R.id.tvToolabrTitle).text == "New $stamp" }
        screen.findViewById<View>(R.id.ivEdit).performClick()
        // The edit intent carries the current name in "name", which must now be the new one.
        assertEquals("New $stamp", shadowOf(screen).nextStartedActivity.getStringExtra("name"))
    }

    @Test
    fun repictureGroupIRun() {
        val g = group(me, "Pics $stamp", ann)
        val screen = details(me, g, true)
        screen.findViewById<View>(R.id.ivEdit).performClick()
        val edit = Robolectric.buildActivity(CreateGroupActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        pickPicture(edit)
        // The picture is picked before the address is awaited here, so the address only has to be
        // there by the time Next is tapped.
        Users.until(what = "an upload address") { SharedPreferenceUtil.getString("group_picture_url", "")!!.isNotEmpty() }
        edit.findViewById<View>(R.id.btnGrpNext).performClick()
        // Same name but a new picture still counts as a change.
        Users.until(what = "the reply") { snackbar(edit) == "Group Pics $stamp updated" }
        val changed = groups(me).first { it["_id"].asString == g["_id"].asString }
        assertEquals("Pics $stamp", changed["name"].asString)
        assertTrue(imageBytes(changed["image"].asString).isNotEmpty())
    }

    @Test
    fun addMembersToAGroupIRunJoinsThemToItsChat() {
        val g = group(me, "Cooks $stamp", ann)
        val screen = details(me, g, true)
        screen.findViewById<View>(R.id.ivAddMember).performClick()
        val picker = Robolectric.buildActivity(AddParticipantsActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.rvEventParticipants)
        // Only friends outside the group are offered: Ann is already in, so Bob and Cid remain.
        Users.until(what = "friends not in the group") { list.adapter?.itemCount == 2 }
        assertEquals(listOf(bob.name, cid.name), names(list, R.id.chkTextParticipantName))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        picker.findViewById<View>(R.id.tvDone).performClick()
        Users.until { snackbar(picker) != null }
        // Done with nobody ticked shows select_atleast_one_friend_to_add and adds no one.
        assertEquals(picker.getString(R.string.select_atleast_one_friend_to_add), snackbar(picker))

        row(list, 0).findViewById<View>(R.id.chkTextParticipantName).performClick()
        row(list, 1).findViewById<View>(R.id.chkTextParticipantName).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        picker.findViewById<View>(R.id.tvDone).performClick()
        // Four occupants means me, Ann, Bob and Cid are all in the chat dialog.
        Users.until(what = "the members added") { picker.isFinishing && occupants(me, g).size == 4 }
        assertEquals(listOf(me.name, ann.name, bob.name, cid.name), memberNames(me, g))
        assertEquals(setOf(me, ann, bob, cid).map { it.qbId.toInt() }.toSet(), occupants(me, g))
        Users.until(what = "the chat notice") { chatTexts(g).isNotEmpty() }
        // The notice text has two spaces after the colon and lists the added names in tick order.
        assertEquals(listOf("Added to the group:  ${bob.name} ${cid.name}"), chatTexts(g))
    }

    @Test
    fun removeAMemberFromAGroupIRun() {
        val g = group(me, "Readers $stamp", ann, bob)
        val screen = details(me, g, true)
        val list = screen.findViewById<RecyclerView>(R.id.rvGroupMembers)
        // Row 1 is Ann; removing her leaves two rows and two chat occupants.
        row(list, 1).findViewById<View>(R.id.btnRemove).performClick()
        Users.until(what = "Ann removed") { list.adapter?.itemCount == 2 && occupants(me, g).size == 2 }
        assertEquals("${ann.name} was removed from Readers $stamp", snackbar(screen))
        assertEquals(listOf(me.name, bob.name), names(list, R.id.tvMemberName))
        assertEquals(setOf(me.qbId.toInt(), bob.qbId.toInt()), occupants(me, g))
        Users.until(what = "the chat notice") { chatTexts(g).isNotEmpty() }
        assertEquals(listOf("${ann.name} was removed from the group"), chatTexts(g))
    }

    @Test
    fun leaveAGroupAfterConfirming() {
        val g = group(me, "Walkers $stamp", ann, bob)
        val screen = details(ann, g, false)
        // The bottom bar asks for confirmation before leaving or deleting.
        screen.findViewById<View>(R.id.rlBottom).performClick()
        confirm(false)
        // Answering no leaves all three members.
        assertEquals(3, memberNames(me, g).size)

        screen.findViewById<View>(R.id.rlBottom).performClick()
        confirm(true)
        Users.until(what = "the screen closed") { screen.isFinishing && occupants(me, g).size == 2 }
        assertEquals(listOf(me.name, bob.name), memberNames(me, g))
        assertEquals(setOf(me.qbId.toInt(), bob.qbId.toInt()), occupants(me, g))
        assertEquals(listOf("${ann.name} left the group"), chatTexts(g))
        // Leaving closes the screen without a snackbar.
        assertEquals(null, snackbar(screen))
    }

    @Test
    fun deleteAGroupIRunAfterConfirming() {
        val g = group(me, "Gone $stamp", ann)
        val screen = details(me, g, true)
        screen.findViewById<View>(R.id.rlBottom).performClick()
        confirm(true)
        Users.until(what = "the reply") { snackbar(screen) == "Group Gone $stamp deleted" }
        Users.until(what = "the screen closed") { screen.isFinishing }
        assertTrue(groups(me).none { it["_id"].asString == g["_id"].asString })
        // After deleting, the group is gone from the member's list as well as the owner's.
        assertTrue(groups(ann).none { it["_id"].asString == g["_id"].asString })
    }
}
