/*
 * Shows the comments and replies of one post, loads them page by page through the presenter, and
 * sends add, delete, like, reply and report actions for them. Each row action first stores the
 * tapped comment index in selectedPosition, and for replies also selectedReplyPosition, then calls
 * the presenter. The matching view callback later reads those indices to patch commentList in
 * place and refresh a single adapter row. List loads go through callCommentList, while paging
 * state lives in currentPage, totalPages, mIsLoading and isScroll. The presenter is attached in
 * initViews2, before the first list request is made.
 */
package com.norvezo.wya.main.social.comment

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.Gson
import com.norvezo.wya.R
import com.norvezo.wya.adapters.CommentListAdapter
import com.norvezo.wya.adapters.ReplyListAdapter
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.main.user_profile.UserProfileActivity
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.socialmedia.AddCommentRequest
import com.norvezo.wya.model.socialmedia.CommentListResponse
import com.norvezo.wya.model.socialmedia.CommentsItem
import com.norvezo.wya.model.socialmedia.DeleteCommentRequest
import com.norvezo.wya.model.socialmedia.DeleteReplyRequest
import com.norvezo.wya.model.socialmedia.LikeUnlikeCommentRequest
import com.norvezo.wya.model.socialmedia.LikeUnlikeCommentResponse
import com.norvezo.wya.model.socialmedia.LikeUnlikeReplyRequest
import com.norvezo.wya.model.socialmedia.ReplyCommentRequest
import com.norvezo.wya.model.socialmedia.ReplyItem
import com.norvezo.wya.model.socialmedia.ReportRequest
import com.norvezo.wya.model.socket.ReplyCommentResponse
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility

import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.fragment_comment.*

class CommentFragment : BaseFragment<Comment.View, Comment.Presenter>(), CommentListAdapter.OnCommentClickListener, ReplyListAdapter.OnReplyClickListener, Comment.View {

    // Built in initViews2 over commentList itself, so changing that list and then calling a notify
    // method is how rows on screen change.
    private var commentListAdapter: CommentListAdapter? = null
    // True when the post's creator id matches the stored "user_id" preference; it is handed to the
    // adapter once, at construction.
    private var isMyPost: Boolean = false
    // Set when the pending list request was started by the scroll listener for a further page, so
    // showMessage knows it must step currentPage back.
    private var isScroll: Boolean = false
    // Stops the scroll listener from starting another page request while one is pending;
    // getCommentList, error and showMessage clear it.
    private var mIsLoading: Boolean = false
    // Created with the fragment but usable only after attachView in initViews2.
    private var mPresenter: Comment.Presenter = CommentPresenter()
    private val mView: Comment.View = this
    // Read from the "postId" argument, falling back to an empty string, and sent with every
    // request.
    private var postId = ""
    private var createdUserId = ""
    // This holds paginationDetail.pages from the last list response. It starts at 1 so the first
    // page can load before any response arrives.
    private var totalPages = 1
    // Page 1 makes getCommentList replace commentList, while any higher page makes it append to
    // the list.
    private var currentPage = 1
    // The same list object the adapter displays, shared so that in-place edits show after a notify
    // call.
    private var commentList: ArrayList<CommentsItem> = ArrayList()
    // Set to -1 until a row action happens; only commentLikedUnliked checks for -1, and the other
    // callbacks index the list with it directly.
    private var selectedPosition = -1
    // Index inside the selected comment's repliedComments, written only by the reply delete, like
    // and report actions.
    private var selectedReplyPosition = -1

    // Hides the keyboard, then checks the network before the text; on success commentAdded clears
    // the field and reloads from page 1.
    private fun callAddComment() {
        Utility.hideKeyboard(activity)
        if (Utility.isNetworkAvailable(requireActivity())) {
            // An empty field gets a toast and sends no request, so no progress dialog is shown.
            if (edtComment.text.toString().isNotEmpty()) {
                val request = AddCommentRequest()
                request.postId = postId
                request.comment = edtComment.text.toString()
                ProgressUtil.show(requireActivity(), R.string.loading)
                mIsLoading = true
                mPresenter.addComment(requireActivity(), request)
            } else {
                Toaster.shortToast(getString(R.string.error_empty_comment))
            }
        } else {
            (requireActivity() as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }
    }

    // With isFirstTime the list restarts at page 1 and any scroll flag is dropped. Otherwise the
    // page already advanced by the scroll listener is sent: scrolling to the end while on page 2
    // of 3 requests page 3.
    private fun callCommentList(isFirstTime: Boolean) {
        if (Utility.isNetworkAvailable(requireActivity())) {
            if (isFirstTime) {
                currentPage = 1
                isScroll = false
            }
            ProgressUtil.show(requireActivity(), R.string.loading)
            mIsLoading = true
            // The reply arrives in getCommentList, or in error or showMessage on failure.
            mPresenter.loadCommentList(requireActivity(), currentPage, postId)
        } else {
            (requireActivity() as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_comment
    }

    // Returns false after showing the offline snackbar, so callers just skip their request.
    private fun checkNetwork(): Boolean {
        if (Utility.isNetworkAvailable(requireActivity())) {
            return true
        } else {
            (requireActivity() as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
        }
        return false
    }

    // selectedPosition is stored only once the user confirms. A successful delete then reloads the
    // whole list from page 1 instead of removing the row.
    private fun showDeleteCommentAlert(position: Int, commentsItem: CommentsItem) {
        Utility.hideKeyboard(activity)
        AlertDialog.Builder(requireContext()).setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.lbl_delete_comment)).setPositiveButton(android.R.string.yes) { dialog, which ->
                    if (checkNetwork()) {
                        selectedPosition = position
                        val request = DeleteCommentRequest()
                        request.postId = postId
                        request.commentId = commentsItem.id
                        mPresenter.deleteComment(requireActivity(), request)
                    }
                }
                .setNegativeButton(android.R.string.no) { dialog, which ->
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }

    // Both indices are stored on confirm so that replyDeleted can remove the matching reply. The
    // parent comment id is read from commentList at commentPosition.
    private fun showDeleteReplyAlert(commentPosition: Int, replyPosition: Int, replyItem: ReplyItem) {
        Utility.hideKeyboard(activity)
        AlertDialog.Builder(requireContext()).setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.lbl_delete_reply)).setPositiveButton(android.R.string.yes) { dialog, which ->
                    if (checkNetwork()) {
                        selectedPosition = commentPosition
                        selectedReplyPosition = replyPosition
                        val request = DeleteReplyRequest()
                        request.postId = postId
                        request.commentId = commentList[commentPosition].id
                        request.repliedCommentId = replyItem.id
                        mPresenter.deleteReply(requireActivity(), request)
                    }
                }
                .setNegativeButton(android.R.string.no) { dialog, which ->
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }

    // A true action means report and false means unreport, and the message and button label follow
    // it. selectedPosition has already been set by onReportCommentClick.
    private fun showReportCommentAlert(request: ReportRequest) {
        val builder = AlertDialog.Builder(requireContext())
        val message = if (request.action!!) getString(R.string.lbl_report_comment_confirmation) else getString(R.string.lbl_unreport_comment_confirmation)
        val buttonText = if (request.action!!) getString(R.string.lbl_report) else getString(R.string.lbl_unreport)
        builder.setTitle(getString(R.string.app_name)).setMessage(message).setPositiveButton(buttonText) { dialog, which ->
                    if (Utility.isNetworkAvailable(requireActivity())) {
                        ProgressUtil.show(requireActivity(), R.string.loading)
                        mPresenter.reportComment(requireActivity(), request)
                    } else {
                        (requireActivity() as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
                    }
                }
                .setNegativeButton(android.R.string.cancel) { dialog, which ->
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }

    // Same flow as the comment version, but for a reply; reportReply has already stored both
    // indices.
    private fun showReportReplyAlert(request: ReportRequest) {
        val builder = AlertDialog.Builder(requireContext())
        val message = if (request.action!!) getString(R.string.lbl_report_reply_confirmation) else getString(R.string.lbl_unreport_reply_confirmation)
        val buttonText = if (request.action!!) getString(R.string.lbl_report) else getString(R.string.lbl_unreport)
        builder.setTitle(getString(R.string.app_name)).setMessage(message).setPositiveButton(buttonText) { dialog, which ->
                    if (Utility.isNetworkAvailable(requireActivity())) {
                        ProgressUtil.show(requireActivity(), R.string.loading)
                        mPresenter.reportReply(requireActivity(), request)
                    } else {
                        (requireActivity() as BaseActivity<*, *>).showSnackbar(getString(R.string.network_connection))
                    }
                }
                .setNegativeButton(android.R.string.cancel) { dialog, which ->
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }

    // The adapter's liked flag is passed through as the request action. commentLikedUnliked then
    // flips the local isLiked and takes the like count from the server.
    override fun onCommentLike(position: Int, isCommentLiked: Boolean, commentsItem: CommentsItem) {
        Utility.hideKeyboard(activity)
        if (checkNetwork()) {
            selectedPosition = position
            val request = LikeUnlikeCommentRequest()
            request.action = isCommentLiked
            request.commentId = commentsItem.id
            request.originalCommentBy = commentsItem.commentedBy
            request.postId = postId
            mPresenter.likeUnlikeComment(requireActivity(), request)
        }
    }

    // A retained instance keeps fields such as commentList and currentPage across configuration
    // changes; it is set before super.onCreate runs.
    override fun onCreate(savedInstanceState: Bundle?) {
        retainInstance = true
        super.onCreate(savedInstanceState)
    }

    // Only opens the confirmation dialog, and nothing is sent until the user confirms.
    override fun onDeleteComment(position: Int, commentsItem: CommentsItem) {
        Utility.hideKeyboard(activity)
        showDeleteCommentAlert(position, commentsItem)
    }

    // The reply text is read from the item's replyText, which the row's input fills. On success
    // replyAdded replaces that comment's reply list with the server's list.
    override fun onReplyClick(position: Int, commentsItem: CommentsItem) {
        Utility.hideKeyboard(activity)
        if (checkNetwork()) {
            selectedPosition = position
            Log.e("onReplyClick", Gson().toJson(commentsItem))
            val request = ReplyCommentRequest()
            request.comment = commentsItem.replyText
            request.originalCommentBy = commentsItem.commentedBy
            request.commentId = commentsItem.id
            request.postId = postId
            mPresenter.replyComment(requireActivity(), request)
        }
    }

    // The parent comment id comes from commentList, and the reply's author is sent as
    // repliedCommentBy.
    override fun onReplyLike(commentPosition: Int, replyPosition: Int, isReplyLiked: Boolean, replyItem: ReplyItem) {
        Utility.hideKeyboard(activity)
        if (checkNetwork()) {
            selectedPosition = commentPosition
            selectedReplyPosition = replyPosition
            val request = LikeUnlikeReplyRequest()
            request.action = isReplyLiked
            request.commentId = commentList[commentPosition].id
            request.postId = postId
            request.repliedCommentId = replyItem.id
            request.repliedCommentBy = replyItem.commentedBy
            mPresenter.likeUnlikeReply(requireActivity(), request)
        }
    }

    // The action is the inverse of the current flag, so a comment already reported produces an
    // unreport request.
    override fun onReportCommentClick(position: Int, commentsItem: CommentsItem) {
        selectedPosition = position
        val request = ReportRequest()
        request.action = !commentsItem.isReported!!
        request.postId = postId
        request.commentId = commentsItem.id
        showReportCommentAlert(request)
    }

    override fun bindToolbarViews(title: TextView, subtitle: TextView?, ivNotification: ImageView, ivSearch: ImageView, ivAdd: ImageView, layout: RelativeLayout?, profileImage: CircleImageView?, trailingText: TextView?) {
    }

    // The view is attached first because callCommentList below calls the presenter straight away.
    override fun initViews2(bundle: Bundle?, view: View) {
        mPresenter.attachView(mView)
        setHasOptionsMenu(true)

        val args = arguments
        if (args != null) {
            postId = args.getString("postId", "")
            createdUserId = args.getString("createdUserId", "")
            // Compares against the logged-in user's id stored in preferences.
            isMyPost = (createdUserId == PrefrenceHelper(requireActivity()).getValueString("user_id"))
        }

        commentListAdapter = CommentListAdapter(requireActivity(), commentList, isMyPost, this, this)

        val linearLayoutManager = LinearLayoutManager(requireActivity())
        rvComments.layoutManager = linearLayoutManager
        rvComments.itemAnimator = DefaultItemAnimator()
        rvComments.adapter = commentListAdapter

        // Loads the next page once the list has been scrolled to its end
        rvComments.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // The trigger fires when the last loaded row is visible and more pages exist. For
            // example, with 10 items, 4 visible rows and the first visible at 6, 6 + 4 >= 10
            // holds. A first index of -1, meaning no visible row, is excluded.
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (Utility.isNetworkAvailable(requireActivity())) {
                    val visibleItemCount = linearLayoutManager.childCount
                    val totalItemCount = linearLayoutManager.itemCount
                    val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
                    if (!mIsLoading) {
                        // With totalPages equal to currentPage nothing is requested, so the last
                        // page stops the paging.
                        if ((totalPages > currentPage) && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                            // The page is advanced before the request. On error it is rolled
                            // back, so the next scroll asks for the same page again.
                            currentPage++
                            isScroll = true
                            mIsLoading = true
                            callCommentList(false)
                        }
                    }
                }
            }
        })

        // A pull-to-refresh drops any appended pages and reloads page 1.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            callCommentList(true)
        }

        // First load of page 1 when the view is created.
        callCommentList(true)

        // The keyboard's Send action posts the comment, and returning true consumes the event; any
        // other action is left to the system.
        edtComment.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                callAddComment()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        imgAddComment.setOnClickListener {
            callAddComment()
        }
    }

    // The whole list is reloaded from page 1, so the new comment appears with the server's data.
    override fun commentAdded(resOnlyMessage: ResOnlyMessage) {
        edtComment.setText("")
        Toaster.shortToast(resOnlyMessage.message)
        callCommentList(true)
    }

    override fun commentDeleted(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
        callCommentList(true)
    }

    // Works only if a row was chosen; the local flag is flipped instead of being read from the
    // response.
    override fun commentLikedUnliked(likeUnlikeCommentResponse: LikeUnlikeCommentResponse) {
        if (selectedPosition != -1) {
            commentList[selectedPosition].isLiked = !commentList[selectedPosition].isLiked!!
            commentList[selectedPosition].likeCount = likeUnlikeCommentResponse.data?.likeCounts
            commentListAdapter?.notifyItemChanged(selectedPosition)
        }
    }

    // Flips the local reported flag of the stored row, with no -1 check on selectedPosition.
    override fun commentReported(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
        commentList[selectedPosition].isReported = !commentList[selectedPosition].isReported!!
        commentListAdapter?.notifyItemChanged(selectedPosition)
    }


    override fun deleteReply(commentPosition: Int, replyPosition: Int, replyItem: ReplyItem) {
        showDeleteReplyAlert(commentPosition, replyPosition, replyItem)
    }

    // Clears only the loading flag, leaving currentPage and isScroll unchanged.
    override fun error(message: String?) {
        mIsLoading = false
        Toaster.shortToast(message)
    }

    // totalPages is refreshed on every response and limits the scroll listener. Page 1 replaces
    // the list: if it is empty, the list is hidden and tvNoComment is shown. Any later page is
    // appended and the adapter is fully refreshed.
    override fun getCommentList(commentListResponse: CommentListResponse) {
        Utility.hideKeyboard(activity)

        // A null paginationDetail or pages value throws here.
        totalPages = commentListResponse.paginationDetail?.pages!!
        swipeRefreshLayout.isRefreshing = false

        if (currentPage == 1) {
            commentList.clear()
            commentList.addAll(commentListResponse.comments!!)
            if (commentList.size > 0) {
                commentListAdapter?.notifyDataSetChanged()
                swipeRefreshLayout.visibility = View.VISIBLE
                tvNoComment.visibility = View.GONE
            } else {
                swipeRefreshLayout.visibility = View.GONE
                tvNoComment.visibility = View.VISIBLE
            }
        } else {
            commentList.addAll(commentListResponse.comments!!)
            commentListAdapter?.notifyDataSetChanged()
        }

        // Loading is cleared only after the list is updated, so a scroll cannot request the next
        // page too early.
        mIsLoading = false
        isScroll = false
    }

    // Opens the reply author's profile, passing their id as "_id".
    override fun goToReplyUser(replyItem: ReplyItem) {
        val intent = Intent(requireActivity(), UserProfileActivity::class.java)
        intent.putExtra("_id", replyItem.commentedBy)
        startActivity(intent)
    }

    override fun goToUser(commentsItem: CommentsItem) {
        val intent = Intent(requireActivity(), UserProfileActivity::class.java)
        intent.putExtra("_id", commentsItem.commentedBy)
        startActivity(intent)
    }

    // The server's reply list replaces the local one. The add-reply box is then closed and its
    // text cleared, so the row shows the new replies.
    override fun replyAdded(replyCommentResponse: ReplyCommentResponse) {
        commentList[selectedPosition].repliedComments?.clear()
        commentList[selectedPosition].repliedComments?.addAll(replyCommentResponse.data!!)

        commentList[selectedPosition].showAddReply = false
        commentList[selectedPosition].replyText = ""
        commentListAdapter?.notifyItemChanged(selectedPosition)
    }

    // Removes the reply at the stored index locally. When no replies remain, the add-reply box is
    // also hidden and its text reset.
    override fun replyDeleted(resOnlyMessage: ResOnlyMessage) {
        commentList[selectedPosition].repliedComments?.removeAt(selectedReplyPosition)
        if (commentList[selectedPosition].repliedComments!!.size == 0) {
            commentList[selectedPosition].showAddReply = false
            commentList[selectedPosition].replyText = ""
        }
        commentListAdapter?.notifyItemChanged(selectedPosition)
    }

    // Updates the selected reply's count from the response and flips its liked flag, but only when
    // that comment has replies; the row is redrawn either way.
    override fun replyLikedUnliked(likeUnlikeCommentResponse: LikeUnlikeCommentResponse) {
        if (commentList[selectedPosition].repliedComments != null) {
            if (commentList[selectedPosition].repliedComments!!.size > 0) {
                commentList[selectedPosition].repliedComments!![selectedReplyPosition].likeCount = likeUnlikeCommentResponse.data?.likeCounts
                commentList[selectedPosition].repliedComments!![selectedReplyPosition].isLiked = !commentList[selectedPosition].repliedComments!![selectedReplyPosition].isLiked!!
            }
        }
        commentListAdapter?.notifyItemChanged(selectedPosition)
    }

    // Flips the stored reply's reported flag, then redraws its parent comment row.
    override fun replyReported(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
        commentList[selectedPosition].repliedComments!![selectedReplyPosition].isReported = !commentList[selectedPosition].repliedComments!![selectedReplyPosition].isReported!!
        commentListAdapter?.notifyItemChanged(selectedPosition)
    }

    // Stores both indices for replyReported, then builds a request whose action is the inverse of
    // the reply's current reported flag.
    override fun reportReply(commentPosition: Int, replyPosition: Int, replyItem: ReplyItem) {
        selectedPosition = commentPosition
        selectedReplyPosition = replyPosition
        val request = ReportRequest()
        request.action = !replyItem.isReported!!
        request.postId = postId
        request.commentId = commentList[commentPosition].id
        request.repliedCommentId = replyItem.id
        showReportReplyAlert(request)
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    // On a failed scroll page currentPage steps back, for example from 3 to 2, so the next scroll
    // asks for page 3 again. The refresh spinner stops and the selected row is redrawn to drop any
    // optimistic state the adapter showed.
    override fun showMessage(msg: String) {
        mIsLoading = false
        if (isScroll) {
            currentPage--
            isScroll = false
        }
        swipeRefreshLayout.isRefreshing = false
        Toaster.shortToast(msg)
        try {
            // The size check keeps the index inside the list; any exception from the notify call
            // is caught and logged.
            if (selectedPosition < commentList.size && commentListAdapter != null) {
                commentListAdapter?.notifyItemChanged(selectedPosition)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
    }

}
