/*
 * Tests CommentActivity's comment list and the reply lists nested in its rows, with two befriended
 * users set up through the server helpers. Comments and replies from the other user are seeded
 * through Users.call, and then CommentActivity is opened for the post as the logged-in user.
 * Adding, liking, reporting and deleting are each driven by tapping views in a row and waiting for
 * a toast or a changed count. Paging, empty input and report or delete controls that appear only
 * on the user's own entries are also checked.
 */
package com.norvezo.wya.social

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.norvezo.wya.R
import com.norvezo.wya.Stands
import com.norvezo.wya.Users
import com.norvezo.wya.main.social.comment.CommentActivity
import com.norvezo.wya.social.SocialFeedTest.Companion.confirm
import com.norvezo.wya.social.SocialFeedTest.Companion.post
import com.norvezo.wya.social.SocialFeedTest.Companion.row
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommentsTest {

    /**
     * The last six digits of nanoTime make each test's user names differ from those of earlier
     * tests.
     */
    private val stamp = System.nanoTime().toString().takeLast(6)

    private fun open(me: Users.User, postId: String, owner: Users.User): RecyclerView {
        Users.logIn(me)
        // createdUserId carries the post's owner, so the screen knows whose post it shows.
        val intent = Intent(RuntimeEnvironment.application, CommentActivity::class.java).putExtra("postId", postId).putExtra("createdUserId", owner.id)
        val screen = Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get()
        // The wait needs at least one comment, so every caller seeds one before opening the
        // screen.
        Users.until(what = "the comments") { (screen.findViewById<RecyclerView>(R.id.rvComments)?.adapter?.itemCount ?: 0) > 0 }
        return screen.findViewById(R.id.rvComments)
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun commentsPagedAddLikeReportDeleteMine() {
        Stands.server
        val me = Users.signUp("Ann $stamp")
        val friend = Users.signUp("Ben $stamp")
        Users.befriend(me, friend)
        val postId = post(friend, "a post")
        // Ten seeded comments fill one page, which the assert below relies on.
        for (i in 1..10) Users.call(friend.token, "POST", "socialMedia/addComment", mapOf("postId" to postId, "comment" to "c$i"))
        val list = open(me, postId, friend)
        assertEquals(10, list.adapter!!.itemCount)
        val screen = list.context as CommentActivity
        screen.findViewById<EditText>(R.id.edtComment).setText("mine")
        screen.findViewById<View>(R.id.imgAddComment).performClick()
        Users.until(what = "the comment added") { ShadowToast.getTextOfLatestToast() == "Comment added" }
        // A scroll that ends at the bottom asks for page 2 once the reloaded page 1 tells there is one.
        Users.until(what = "page 2") { list.scrollBy(0, -100000); list.scrollBy(0, 100000); list.adapter!!.itemCount == 11 }
        // The user's own comment comes last, at index 10, after the ten seeded ones.
        assertEquals("mine", text(row(list, 10), R.id.tvCommentText))

        row(list, 0).findViewById<CheckBox>(R.id.cbLike).performClick()
        Users.until(what = "a like") { text(row(list, 0), R.id.tvLikeCount) == "1" }
        row(list, 1).findViewById<View>(R.id.imgReport).performClick()
        confirm()
        Users.until(what = "the report") { ShadowToast.getTextOfLatestToast() == "Comment reported" }
        // The report icon is hidden on the user's own comment, while delete stays available on it.
        assertEquals(View.GONE, row(list, 10).findViewById<View>(R.id.imgReport).visibility)
        row(list, 10).findViewById<View>(R.id.imgDelete).performClick()
        confirm()
        Users.until(what = "the delete") { ShadowToast.getTextOfLatestToast() == "Comment deleted" && list.adapter!!.itemCount == 10 }
    }

    @Test
    fun emptyCommentAndEmptyReplyAreRefused() {
        Stands.server
        val me = Users.signUp("Ann $stamp")
        val friend = Users.signUp("Ben $stamp")
        Users.befriend(me, friend)
        val postId = post(me, "my post")
        Users.call(friend.token, "POST", "socialMedia/addComment", mapOf("postId" to postId, "comment" to "q1"))
        val list = open(me, postId, me)
        val screen = list.context as CommentActivity
        screen.findViewById<View>(R.id.imgAddComment).performClick()
        assertEquals(screen.getString(R.string.error_empty_comment), ShadowToast.getTextOfLatestToast())
        // Tapping Reply opens the reply box on row 0, and sending it with nothing typed is
        // refused.
        row(list, 0).findViewById<View>(R.id.tvReply).performClick()
        row(list, 0).findViewById<View>(R.id.imgAddReply).performClick()
        assertEquals(screen.getString(R.string.lbl_enter_a_reply), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun repliesAddLikeReportDelete() {
        Stands.server
        val me = Users.signUp("Ann $stamp")
        val friend = Users.signUp("Ben $stamp")
        Users.befriend(me, friend)
        val postId = post(me, "my post")
        for (c in listOf("q1", "q2")) Users.call(friend.token, "POST", "socialMedia/addComment", mapOf("postId" to postId, "comment" to c))
        val comments = Users.call(friend.token, "GET", "socialMedia/getComments?postId=$postId&page=1")["comments"].asJsonArray
        // The friend's reply goes on the second comment in the server's list, which appears here
        // as row 1.
        Users.call(friend.token, "POST", "socialMedia/replyComment", mapOf("postId" to postId, "commentId" to comments[1].asJsonObject["_id"].asString, "comment" to "his reply"))
        val list = open(me, postId, me)
        assertEquals(2, list.adapter!!.itemCount)

        row(list, 0).findViewById<View>(R.id.tvReply).performClick()
        assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.clAddReply).visibility)
        row(list, 0).findViewById<EditText>(R.id.edtReply).setText("my answer")
        row(list, 0).findViewById<View>(R.id.imgAddReply).performClick()
        fun replies(i: Int) = row(list, i).findViewById<RecyclerView>(R.id.rvReply)
        // reply(i) is the first reply under comment row i, so reply(0) is the user's own answer
        // and reply(1) is the friend's reply.
        fun reply(i: Int): View { Users.until { replies(i).findViewHolderForAdapterPosition(0) != null }; return replies(i).findViewHolderForAdapterPosition(0)!!.itemView }
        Users.until(what = "my reply") { replies(0).visibility == View.VISIBLE && (replies(0).adapter?.itemCount ?: 0) == 1 }
        assertEquals("my answer", text(reply(0), R.id.tvCommentText))
        // A reply that was sent closes the reply box again.
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.clAddReply).visibility)

        reply(0).findViewById<CheckBox>(R.id.cbLike).performClick()
        Users.until(what = "a reply like") { text(reply(0), R.id.tvLikeCount) == "1" }
        assertEquals("his reply", text(reply(1), R.id.tvCommentText))
        reply(1).findViewById<View>(R.id.imgReport).performClick()
        confirm()
        Users.until(what = "the reply report") { ShadowToast.getTextOfLatestToast() == "Reply reported" }
        reply(0).findViewById<View>(R.id.imgDelete).performClick()
        confirm()
        // Deleting the only reply under row 0 hides that row's reply list.
        Users.until(what = "the reply deleted") { replies(0).visibility == View.GONE }
    }
}
