/*
 * Robolectric tests of media attachments, chat pushes and video calls in ChatDetailActivity, run
 * against the test server and the QuickBlox backend used by Stands. Each test signs up new users
 * and befriends them. The partner's backend client (chatClient) sends a first message so the chat
 * list has one row. The test then opens the list and the conversation with ChatTest's helpers and
 * acts through views, waiting with Users.until, which pumps the main looper. Robolectric records
 * activities and services the app starts without launching them, so each test reads the recorded
 * intent and builds the next screen from it. setUp resets the app's chat through freshChat before
 * every test.
 */
package com.norvezo.wya.chat

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.norvezo.wya.R
import com.norvezo.wya.Screens
import com.norvezo.wya.Users
import com.norvezo.wya.chat.ChatTest.Companion.chatClient
import com.norvezo.wya.chat.ChatTest.Companion.freshChat
import com.norvezo.wya.chat.ChatTest.Companion.messages
import com.norvezo.wya.chat.ChatTest.Companion.openChat
import com.norvezo.wya.chat.ChatTest.Companion.openList
import com.norvezo.wya.main.chat.AttachmentImageActivity
import com.norvezo.wya.main.chat.ChatDetailActivity
import com.norvezo.wya.main.chat.ChatDialogsActivity
import com.norvezo.wya.main.chat.video.CallActivity
import com.norvezo.wya.main.core.MainActivity
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.ui.kit.chatmessage.adapter.QBMessagesAdapter
import java.io.File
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

/** Pictures, video, location and voice in a conversation; chat pushes; video calls. */
@RunWith(RobolectricTestRunner::class)
class ChatMediaTest {

    /**
     * The last six digits of nanoTime go into user and group names, so rows from earlier tests on
     * the same server never match by name.
     */
    private val stamp = System.nanoTime().toString().takeLast(6)
    /**
     * This is a getter, so every use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.application

    @Before
    fun setUp() = freshChat()

    /** The push Ben's app sends with a chat message (ChatDetailActivity.sendPushMessage). */
    private fun chatPush(from: Users.User, to: Users.User, dialog: QBChatDialog, text: String) {
        // The JSON payload carries notificationType chat and the dialog_id. It goes through the
        // partner's backend client to the recipient's QuickBlox id, so the tap path below can end
        // in this exact dialog.
        chatClient(from).sendPush(listOf(to.qbId.toInt()), Gson().toJson(mapOf("message" to text, "name" to from.name,
                "user_id" to from.qbId, "notificationType" to "chat", "dialog_id" to dialog.dialogId)))
    }

    /**
     * Lists every notification posted so far, as the shadow NotificationManager records them.
     */
    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * In the first half, ChatDetailActivity is reported as the top task, and a push must post
     * nothing. In the second half, no tasks are reported, and the push posts one notification. Its
     * tap leads to MainActivity, then to ChatDialogsActivity, then to this dialog with its
     * history.
     */
    @Test
    fun chatPushOpensTheConversationAndIsNotShownWhileItIsOpen() {
        val me = Users.signUp("Ann $stamp")
        val ben = Users.signUp("Ben $stamp")
        Users.befriend(me, ben)
        val dialog = chatClient(ben).privateDialogWith(me.qbId.toInt())
        chatClient(ben).sendMessage(dialog.dialogId, "ping")
        val (list, rv) = openList(me, 1)   // logs into chat and subscribes to pushes
        val chat = openChat(list, rv, 0)
        Users.until { messages(chat) == listOf("ping") }
        // The shadow ActivityManager is made to report a single task whose top activity is the
        // conversation screen.
        val front = ActivityManager.RunningTaskInfo()
        front.topActivity = ComponentName(app, ChatDetailActivity::class.java)
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(front))
        chatPush(ben, me, dialog, "ping")
        // With `until { true }`, the looper runs once for 50 ms so the push gets handled before
        // the count is checked. Without it, the zero could be read before the push arrived.
        Users.until { true }
        assertEquals(0, notifications().size)

        chat.finish()
        // An empty task list means no conversation is in front any more.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf())
        chatPush(ben, me, dialog, "are you there?")
        Users.until(what = "the notification") { notifications().size == 1 }
        // savedIntent is the Intent wrapped inside the notification's PendingIntent, which is what
        // a tap would start.
        val tap = shadowOf(notifications()[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        var listIntent: Intent? = null
        // nextStartedActivity removes each start it returns. The loop keeps the first
        // ChatDialogsActivity intent it sees and skips any other starts MainActivity made.
        Users.until(what = "the chat list opened") {
            val next = shadowOf(main).nextStartedActivity
            if (next?.component?.className == ChatDialogsActivity::class.java.name) listIntent = next
            listIntent != null
        }
        val list2 = Robolectric.buildActivity(ChatDialogsActivity::class.java, listIntent!!).setup().get()
        // startedForResult only peeks, so the same intent is still there for
        // nextStartedActivityForResult on the next line.
        Users.until(what = "the conversation opened") { Screens.startedForResult(list2, ChatDetailActivity::class.java) }
        val opened = shadowOf(list2).nextStartedActivityForResult.intent
        // The dialogId extra holds a whole serialized QBChatDialog, not an id string.
        assertEquals(dialog.dialogId, (opened.getSerializableExtra("dialogId") as QBChatDialog).dialogId)
        val chat2 = Robolectric.buildActivity(ChatDetailActivity::class.java, opened).setup().get()
        Users.until(what = "the history") { messages(chat2) == listOf("ping") }
    }

    /**
     * Places a call from the conversation. CallActivity shows calling, then connected once the
     * partner's client accepts, and the partner hanging up finishes the screen. A second call is
     * then hung up locally, and the partner must receive a hangup event.
     */
    @Test
    fun videoCallToThePartnerEitherSideEnds() {
        val me = Users.signUp("Ann $stamp")
        val ben = Users.signUp("Ben $stamp")
        Users.befriend(me, ben)
        val benChat = chatClient(ben)
        benChat.sendPrivateMessage(me.qbId.toInt(), "call me")
        val (list, rv) = openList(me, 1)
        // Calls need the call service running and logged into chat, so it starts before the
        // conversation opens.
        ChatTest.startCallService(me)
        val chat = openChat(list, rv, 0)
        Users.until { messages(chat) == listOf("call me") }
        // Camera and microphone are granted in the shadow application before ivAdd is tapped.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        chat.findViewById<View>(R.id.ivAdd).performClick()
        val callIntent = shadowOf(chat).nextStartedActivity
        assertEquals(CallActivity::class.java.name, callIntent.component!!.className)
        val call = Robolectric.buildActivity(CallActivity::class.java, callIntent).setup().get()
        assertEquals(app.getString(R.string.calling), call.findViewById<TextView>(R.id.tvCallStatus).text.toString())
        // The partner's client must see both the call session and a video-type push.
        Users.until(what = "Ben rung") { benChat.calls.size == 1 }
        Users.until(what = "Ben's video push") { benChat.pushes.any { it["notificationType"] == "video" } }
        benChat.accept(benChat.calls[0])
        Users.until(what = "connected") { call.findViewById<TextView>(R.id.tvCallStatus).text.toString() == app.getString(R.string.call_connected) }
        benChat.hangUp(benChat.calls[0])
        Users.until(what = "the call screen closed") { call.isFinishing }

        // The Boolean from performClick is not used. The let block only orders the click before
        // the started intent is read.
        val call2 = (chat.findViewById<View>(R.id.ivAdd).performClick()).let {
            Robolectric.buildActivity(CallActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        }
        // calls reaches 2 because the partner's client keeps every session it has been offered,
        // the first one included.
        Users.until { benChat.calls.size == 2 }
        call2.findViewById<View>(R.id.btnHangUp).performClick()
        // The hang-up button finishes the screen within the click, so a plain assert is used here
        // instead of a wait.
        assertTrue(call2.isFinishing)
        // Each callEvents entry is an action word followed by the QuickBlox id of the user who
        // caused it.
        Users.until(what = "Ben told of the hang-up") { benChat.callEvents.contains("hangup ${me.qbId}") }
    }

    /**
     * The partner's client calls this user. The app starts CallActivity from the application
     * context, which is why shadowOf(app) is read. The screen shows the incoming text, and
     * accepting sends an accept event and shows connected at once.
     */
    @Test
    fun callFromAnotherUserOpensAsIncoming() {
        val me = Users.signUp("Ann $stamp")
        val ben = Users.signUp("Ben $stamp")
        Users.befriend(me, ben)
        val benChat = chatClient(ben)
        benChat.sendPrivateMessage(me.qbId.toInt(), "hi")
        openList(me, 1)
        ChatTest.startCallService(me)
        val session = benChat.call(me.qbId.toInt())
        // The peek leaves the intent in place, so the next line can take it with
        // nextStartedActivity.
        Users.until(what = "the call screen") { shadowOf(app).peekNextStartedActivity()?.component?.className == CallActivity::class.java.name }
        val call = Robolectric.buildActivity(CallActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(app.getString(R.string.incoming_video_call), call.findViewById<TextView>(R.id.tvCallStatus).text.toString())
        call.findViewById<View>(R.id.btnAcceptCall).performClick()
        Users.until(what = "Ben told of the answer") { benChat.callEvents.contains("accept ${me.qbId}") }
        assertEquals(app.getString(R.string.call_connected), call.findViewById<TextView>(R.id.tvCallStatus).text.toString())
        benChat.hangUp(session)
        Users.until(what = "the call screen closed") { call.isFinishing }
    }

    /**
     * Writes a file into the app's files dir with the given writer and returns its file: Uri,
     * which is later delivered as the gallery's pick.
     */
    private fun file(name: String, write: (java.io.OutputStream) -> Unit): Uri {
        val f = File(app.filesDir, name)
        f.outputStream().use(write)
        return Uri.fromFile(f)
    }

    /** Attachment button, then Image or Video, then the gallery; the picked file is previewed and uploaded, then sent. */
    private fun attach(chat: ChatDetailActivity, kind: Int, picked: Uri) {
        chat.findViewById<View>(R.id.ivAttachment).performClick()
        // The attachment chooser is the latest dialog, and kind is the view id of its Image or
        // Video entry.
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(kind).performClick()
        // Choosing a kind opens a second AlertDialog listing sources, and item position 1 is
        // clicked in it.
        Users.until { ShadowDialog.getLatestDialog() is android.support.v7.app.AlertDialog }
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView.performItemClick(null, 1, 1)
        val pick = shadowOf(chat).nextStartedActivityForResult.intent
        // Robolectric does not run the gallery, so the picked Uri is delivered straight to the
        // conversation's onActivityResult as a RESULT_OK reply to the recorded request.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        val preview = chat.findViewById<View>(R.id.adapter_view_attachment_preview)
        // The wait ends when the preview's progress bar is GONE, so send is tapped only after the
        // upload has finished.
        Users.until(what = "the upload") { preview.findViewById<View>(R.id.pbAttachmentPreview)?.visibility == View.GONE }
        chat.findViewById<View>(R.id.ivSendMessage).performClick()
    }

    /**
     * Row i gets a view holder only once a layout pass brings it on screen, so every poll scrolls
     * again. The cast exposes the UI kit's attachment views.
     */
    private fun row(chat: ChatDetailActivity, i: Int): QBMessagesAdapter.QBMessageViewHolder {
        val rv = chat.findViewById<RecyclerView>(R.id.rvChatDetail)
        Users.until(what = "message row $i on screen") { rv.scrollToPosition(i); rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i) as QBMessagesAdapter.QBMessageViewHolder
    }

    /**
     * Expected rows: the partner's text at 0, then image at 1, video at 2, location at 3 and audio
     * at 4, which is why the count reaches 5 and rows 1, 2 and 4 are opened.
     */
    @Test
    fun pictureVideoLocationAndVoiceAreSentAndOpen() {
        val me = Users.signUp("Ann $stamp")
        val ben = Users.signUp("Ben $stamp")
        Users.befriend(me, ben)
        val benChat = chatClient(ben)
        benChat.sendPrivateMessage(me.qbId.toInt(), "show me")
        // The last known GPS fix is 12.5, 77.5. The location attachment is later checked for the
        // 12.5.
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.5; longitude = 77.5; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.ACCESS_FINE_LOCATION)
        val (list, rv) = openList(me, 1)
        val chat = openChat(list, rv, 0)
        Users.until { messages(chat) == listOf("show me") }
        // benGot polls the partner's received messages until one of them has an attachment of the
        // given type.
        fun benGot(type: String) = Users.until(what = "Ben got the $type") { benChat.messages.any { m -> m.attachments?.any { it.type == type } == true } }

        // The image is a real 8x8 PNG. The video file is only 64 bytes counting 0 to 63.
        attach(chat, R.id.tvImage, file("p.png") { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) })
        benGot("image")
        attach(chat, R.id.tvVideo, file("v.mp4") { it.write(ByteArray(64) { b -> b.toByte() }) })
        benGot("video")
        // Location has no picker: tapping its entry in the chooser sends the message from the last
        // known fix.
        chat.findViewById<View>(R.id.ivAttachment).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvLocation).performClick()
        benGot("location")
        assertTrue(benChat.messages.last().attachments.first().data.contains("12.5"))

        // Voice is recorded while ivSendAudio is held down. A DOWN touch is sent, then a real 1.2
        // s sleep lets recording run on wall time, then an UP whose event time is 1200 ms later.
        val button = chat.findViewById<View>(R.id.ivSendAudio)
        val t = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        Thread.sleep(1200)
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 5f, 5f, 0))
        benGot("audio")
        // The count of 5 is the partner's first text plus the four attachments sent.
        Users.until(what = "all shown to me") { messages(chat).size == 5 }

        // Tapping the image row must open AttachmentImageActivity with the uploaded file's URL as
        // extra_url.
        row(chat, 1).attachImageView.performClick()
        val viewer = shadowOf(chat).nextStartedActivity
        assertEquals(AttachmentImageActivity::class.java.name, viewer.component!!.className)
        val url = benChat.messages.first { m -> m.attachments?.any { it.type == "image" } == true }.attachments.first().url
        assertEquals(url, viewer.getStringExtra("extra_url"))
        val shown = Robolectric.buildActivity(AttachmentImageActivity::class.java, viewer).setup().get()
        val picture = shown.findViewById<ImageView>(R.id.image_full_view).drawable
        // A null drawable passes. The check fails only when the shown drawable was created from
        // ic_error_white.
        assertTrue("the viewer shows the error icon", picture == null || shadowOf(picture).createdFromResId != R.drawable.ic_error_white)

        row(chat, 2).attachTextView.performClick()
        val player = shadowOf(chat).nextStartedActivity
        // The video row opens the UI kit's VideoPlayerActivity with a non-empty video_uri.
        assertEquals("com.quickblox.ui.kit.chatmessage.adapter.media.video.ui.VideoPlayerActivity", player.component!!.className)
        assertTrue(player.getParcelableExtra<Uri>("video_uri").toString().isNotEmpty())
        // Only the first five characters of the audio row's text are compared.
        assertEquals("Audio", row(chat, 4).attachTextView.text.toString().substring(0, 5))
    }
}
