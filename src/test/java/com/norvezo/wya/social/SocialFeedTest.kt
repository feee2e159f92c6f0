/*
 * Robolectric tests of the social feed, run against the server that Stands.server gives and driven
 * through the real activities. The companion's post sends a multipart upload straight to the
 * server, so each test can seed posts before the UI exists. openFeed then logs in, builds
 * MainActivity and waits for the feed, and row and confirm reach into the list and dialogs it
 * shows. Tests that pick a picture chain activities by hand: they read the intent a screen started
 * from its shadow, build that activity, and pass its result back with receiveResult, as Android
 * would between screens.
 */
package com.norvezo.wya.social

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.Stands
import com.norvezo.wya.Users
import com.norvezo.wya.main.core.MainActivity
import android.app.Activity
import com.norvezo.wya.main.social.SocialCropActivity
import com.norvezo.wya.main.social.createpost.CreatePostActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SocialFeedTest {

    companion object {
        /** Posts a picture with this text as the user, through the server's createPost. */
        fun post(user: Users.User, text: String): String {
            // The file part is named "post" and holds three bytes labelled image/png; the
            // description travels as a second form field.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("post", "p.png", RequestBody.create(MediaType.parse("image/png"), byteArrayOf(1, 2, 3)))
                    .addFormDataPart("description", text).build()
            // The path is appended to baseUrl() with no separator, so baseUrl() has to end in a
            // slash; the user's token goes in the x-auth-token header.
            val request = Request.Builder().url(Stands.server.baseUrl() + "socialMedia/createPost").header("x-auth-token", user.token).post(body).build()
            OkHttpClient().newCall(request).execute().use {
                // The answer is read as JSON and the new post's id is taken from data._id; a body
                // that is not that shape throws and fails the test, and use closes the response
                // either way.
                return com.google.gson.JsonParser().parse(it.body()!!.string()).asJsonObject["data"].asJsonObject["_id"].asString
            }
        }

        /** Logs the user in and opens the Social tab of the main screen; returns the feed list. */
        fun openFeed(me: Users.User): Pair<MainActivity, RecyclerView> {
            // The login has to come first, because MainActivity is built only after it and must
            // start signed in.
            Users.logIn(me)
            val main = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
            main.findViewById<View>(R.id.clSocial).performClick()
            // An empty feed also ends the wait, because the condition accepts a visible tvNoData
            // as well as a list with at least one item.
            Users.until(what = "the feed") {
                (main.findViewById<RecyclerView>(R.id.rvSocialList)?.adapter?.itemCount ?: 0) > 0 || main.findViewById<View>(R.id.tvNoData)?.visibility == View.VISIBLE
            }
            return main to main.findViewById(R.id.rvSocialList)
        }

        fun row(list: RecyclerView, i: Int): View {
            // The scroll is repeated on each try because RecyclerView binds holders only for
            // laid-out positions, and findViewHolderForAdapterPosition gives null for a row that
            // is off screen.
            Users.until(what = "row $i on screen") { list.scrollToPosition(i); list.findViewHolderForAdapterPosition(i) != null }
            return list.findViewHolderForAdapterPosition(i)!!.itemView
        }

        fun confirm() {
            // The cast assumes the newest dialog is a support AlertDialog; any other kind throws
            // ClassCastException here.
            val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }

    /**
     * The last six digits of nanoTime keep user names apart between tests and runs that share one
     * server, for example "Ann 483920".
     */
    private val stamp = System.nanoTime().toString().takeLast(6)

    @Test
    fun feedShowsMyAndFriendsPostsPagedWithLongTextFolded() {
        // The value is not used; the property is read before any Users call touches the server.
        Stands.server
        val me = Users.signUp("Ann $stamp")
        val friend = Users.signUp("Ben $stamp")
        val stranger = Users.signUp("Cid $stamp")
        Users.befriend(me, friend)
        // The stranger is not a friend of Ann, so this post must never reach her feed; that is why
        // 6 + 5 = 11 posts are expected, not 12.
        post(stranger, "not for me")
        for (i in 1..6) post(friend, "friend post $i")
        // Only post 5 gets 80 copies of "long text ", about 800 characters, so it is the one row
        // whose description has to fold.
        for (i in 1..5) post(me, "my post $i " + "long text ".repeat(if (i == 5) 80 else 1))
        val (main, list) = openFeed(me)
        assertEquals("Social", main.findViewById<TextView>(R.id.txtToolbarTitle).text.toString())
        // Ten of the eleven visible posts load first, so this checks a page size of ten.
        assertEquals(10, list.adapter!!.itemCount)
        // Ann's posts were sent last, so the newest-first order puts "my post 5", the long one, in
        // row 0.
        assertEquals("Ann $stamp", row(list, 0).findViewById<TextView>(R.id.txtUserName).text.toString())
        assertTrue(row(list, 0).findViewById<TextView>(R.id.txtPostDesc).text.toString().endsWith("View more"))
        // Each try scrolls far past the end to trigger the next page, which holds only the one
        // remaining post, taking the count from 10 to 11.
        Users.until(what = "page 2") { list.scrollBy(0, 100000); list.adapter!!.itemCount == 11 }
        assertEquals("Ben $stamp", row(list, 10).findViewById<TextView>(R.id.txtUserName).text.toString())
        // The oldest visible post, friend post 1, is the one pushed to position 10 onto the second
        // page.
        assertTrue(row(list, 10).findViewById<TextView>(R.id.txtPostDesc).text.startsWith("friend post 1"))
    }

    @Test
    fun likeAndUnlikeFollowTheCount() {
        Stands.server
        val me = Users.signUp("Ann $stamp")
        val friend = Users.signUp("Ben $stamp")
        Users.befriend(me, friend)
        val postId = post(friend, "like me")
        // The friend likes his own post through the API, so the count starts at 1; Ann's click
        // takes it to 2 and her second click back to 1.
        Users.call(friend.token, "POST", "socialMedia/likeUnlikePost", mapOf("postId" to postId, "action" to true))
        val (_, list) = openFeed(me)
        row(list, 0).findViewById<CheckBox>(R.id.imgLike).performClick()
        Users.until(what = "2 likes") { row(list, 0).findViewById<TextView>(R.id.txtLikeCount).text.toString() == "2" }
        assertTrue(row(list, 0).findViewById<CheckBox>(R.id.imgLike).isChecked)
        row(list, 0).findViewById<CheckBox>(R.id.imgLike).performClick()
        Users.until(what = "1 like") { row(list, 0).findViewById<TextView>(R.id.txtLikeCount).text.toString() == "1" }
        assertTrue(!row(list, 0).findViewById<CheckBox>(R.id.imgLike).isChecked)
    }

    @Test
    fun shareReportAndDeleteAfterConfirming() {
        Stands.server
        val me = Users.signUp("Ann $stamp")
        val friend = Users.signUp("Ben $stamp")
        Users.befriend(me, friend)
        post(me, "mine")
        // Ben posts last, so "his" is row 0 when the feed opens and "mine" is row 1.
        post(friend, "his")
        val (main, list) = openFeed(me)
        row(list, 0).findViewById<View>(R.id.imgShare).performClick()
        main.findViewById<View>(R.id.btnShare).performClick()
        // Sharing with an empty text is refused with the same toast as posting without a
        // description.
        assertEquals(main.getString(R.string.err_empty_dec), ShadowToast.getTextOfLatestToast())
        main.findViewById<android.widget.EditText>(R.id.edtSharetext).setText("look at this")
        main.findViewById<View>(R.id.btnShare).performClick()
        // The share is a new post at the top, so rows become shared, "his", "mine", and the count
        // becomes 3.
        Users.until(what = "the shared post") { list.adapter!!.itemCount == 3 }
        assertEquals("look at this", row(list, 0).findViewById<TextView>(R.id.txtSharedDesc).text.toString())
        // group3 holds the shared-post layout, so it shows only on the shared row.
        assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.group3).visibility)

        // After the share, row 1 is Ben's "his", so the report goes to a friend's post, and the
        // delete below hits Ann's shared post in row 0.
        row(list, 1).findViewById<View>(R.id.imgPostReport).performClick()
        confirm()
        Users.until(what = "the report") { ShadowToast.getTextOfLatestToast() == "Post reported" }
        row(list, 0).findViewById<View>(R.id.imgPostDelete).performClick()
        confirm()
        // Removing the shared post takes the count back to 2 and leaves "his" at the top.
        Users.until(what = "the delete") { list.adapter!!.itemCount == 2 }
        assertEquals("his", row(list, 0).findViewById<TextView>(R.id.txtPostDesc).text.toString())
    }

    /**
     * Writes a 40×30 PNG into the app's files directory and returns a file Uri, which stands as
     * the gallery's answer.
     */
    private fun picture(): android.net.Uri {
        val file = java.io.File(RuntimeEnvironment.application.filesDir, "pick.png")
        file.outputStream().use { android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        return android.net.Uri.fromFile(file)
    }

    /** Opens the composer from the feed, picks a picture from the gallery; returns the composer and the crop screen it opened. */
    private fun compose(main: MainActivity): Triple<Intent, CreatePostActivity, Pair<Intent, SocialCropActivity>> {
        // With these permissions granted in advance, the composer never stops to ask for them.
        shadowOf(RuntimeEnvironment.application).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)
        main.findViewById<View>(R.id.tvCreatePost).performClick()
        // The composer is opened for a result, so its intent is kept and returned; postIt needs it
        // to hand the composer's result back to MainActivity.
        val opened = shadowOf(main).nextStartedActivityForResult.intent
        val create = Robolectric.buildActivity(CreatePostActivity::class.java, opened).setup().get()
        create.findViewById<View>(R.id.ivAttach).performClick()
        Users.until { ShadowDialog.getLatestDialog() is android.support.v7.app.AlertDialog }
        val choose = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        // List item 1 is the choice the next assertion checks, so it has to start ACTION_PICK.
        choose.listView.performItemClick(null, 1, 1)
        val pick = shadowOf(create).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picture()))
        // Once it has a picture, the composer opens the crop screen for a result; the pair of that
        // intent and the built SocialCropActivity lets callers return its result to the composer.
        val edit = shadowOf(create).nextStartedActivityForResult.intent
        return Triple(opened, create, edit to Robolectric.buildActivity(SocialCropActivity::class.java, edit).setup().get())
    }

    private fun postIt(main: MainActivity, opened: Intent, create: CreatePostActivity, list: RecyclerView, text: String) {
        create.findViewById<android.widget.EditText>(R.id.edtSharetext).setText(text)
        create.findViewById<View>(R.id.btnPost).performClick()
        // Posting finishes the composer only after the upload, so finishing is the sign that the
        // post was sent.
        Users.until(what = "the post sent") { create.isFinishing }
        // The result has to be passed to MainActivity by hand, since no real activity manager runs
        // here.
        shadowOf(main).receiveResult(opened, shadowOf(create).resultCode, shadowOf(create).resultIntent)
        // The feed should then hold the seeded "older" post plus the new one, with the new one
        // first.
        Users.until(what = "the new post in the feed") { list.adapter!!.itemCount == 2 && row(list, 0).findViewById<TextView>(R.id.txtPostDesc).text.toString() == text }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun createPostWithAPictureFromTheGallery() {
        Stands.server
        val me = Users.signUp("Ann $stamp")
        post(me, "older")
        val (main, list) = openFeed(me)
        val (opened, create, edit) = compose(main)
        // Leaving the crop screen with back still returns a result, and the composer is given it
        // before the empty-text check.
        edit.second.findViewById<View>(R.id.imgBack).performClick()
        shadowOf(create).receiveResult(edit.first, shadowOf(edit.second).resultCode, shadowOf(edit.second).resultIntent)
        create.findViewById<View>(R.id.btnPost).performClick()
        assertEquals(create.getString(R.string.err_empty_dec), ShadowToast.getTextOfLatestToast())
        postIt(main, opened, create, list, "fresh picture")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pictureCroppedInTheEditorIsPosted() {
        Stands.server
        val me = Users.signUp("Ann $stamp")
        post(me, "older")
        val (main, list) = openFeed(me)
        val (opened, create, edit) = compose(main)
        val crop = edit.second
        crop.findViewById<View>(R.id.button_cropImage).performClick()
        val cropping = shadowOf(crop).nextStartedActivityForResult.intent
        val cropper = Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity::class.java, cropping).setup().get()
        // The result the crop activity sets after this menu click goes back to the crop screen
        // next.
        shadowOf(cropper).clickMenuItem(2)
        shadowOf(crop).receiveResult(cropping, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        crop.findViewById<View>(R.id.button_addText).performClick()
        // The add-text step opens a popup window, not a dialog, so the latest popup's content view
        // is used.
        val words = shadowOf(RuntimeEnvironment.application).latestPopupWindow.contentView
        words.findViewById<android.widget.EditText>(R.id.add_text_edit_text).setText("Hello")
        words.findViewById<View>(R.id.add_text_done_tv).performClick()
        crop.findViewById<View>(R.id.txtDone).performClick()
        Users.until(what = "the edited picture saved") { crop.isFinishing }
        // The extra name is spelled as the app reads it, and the assertion message is the saved
        // path itself.
        val saved = shadowOf(crop).resultIntent.getStringExtra("cropppedImage")
        assertTrue(saved, java.io.File(saved).exists())
        shadowOf(create).receiveResult(edit.first, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        postIt(main, opened, create, list, "cropped picture")
    }

    @Test
    fun pictureChooserStillPicksAfterThePhoneTurns() {
        Stands.server
        Users.logIn(Users.signUp("Ann $stamp"))
        shadowOf(RuntimeEnvironment.application).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        // The composer is built alone, without the feed, because only the chooser and what follows
        // it are under test.
        val controller = Robolectric.buildActivity(CreatePostActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.ivAttach).performClick()
        Users.until { ShadowDialog.getLatestDialog() is android.support.v7.app.AlertDialog }
        val before = ShadowDialog.getLatestDialog()
        // recreate rebuilds the activity as a configuration change would; the chooser must come
        // back as a new dialog, not the one held in before.
        val create = controller.recreate().get()
        Users.until(what = "the chooser shown again") { ShadowDialog.getLatestDialog() !== before && ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView.performItemClick(null, 1, 1)
        val pick = shadowOf(create).nextStartedActivityForResult.intent
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picture()))
        // A picture picked after the rebuild still has to lead to the crop screen.
        assertEquals(SocialCropActivity::class.java.name, shadowOf(create).nextStartedActivityForResult.intent.component!!.className)
    }
}
