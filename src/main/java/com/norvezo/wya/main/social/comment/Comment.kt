/*
 * Declares the MVP contract for the comment screen. Presenter is bound to View through
 * BaseMvpPresenter<View> and takes user actions on comments and replies, each with the Activity it
 * runs in. View receives one typed callback per action plus a general error. Both interfaces carry
 * no logic, so implementations on each side must agree on these pairs.
 */
package com.norvezo.wya.main.social.comment

import android.app.Activity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.socialmedia.AddCommentRequest
import com.norvezo.wya.model.socialmedia.CommentListResponse
import com.norvezo.wya.model.socialmedia.DeleteCommentRequest
import com.norvezo.wya.model.socialmedia.DeleteReplyRequest
import com.norvezo.wya.model.socialmedia.LikeUnlikeCommentRequest
import com.norvezo.wya.model.socialmedia.LikeUnlikeCommentResponse
import com.norvezo.wya.model.socialmedia.LikeUnlikeReplyRequest
import com.norvezo.wya.model.socialmedia.ReplyCommentRequest
import com.norvezo.wya.model.socialmedia.ReportRequest
import com.norvezo.wya.model.socket.ReplyCommentResponse

object Comment {

    interface Presenter : BaseMvpPresenter<View>{
        /**
         * The list is requested by page number together with postId, and the caller supplies both
         * on each request.
         */
        fun loadCommentList(activity: Activity, page: Int, postId: String)
        fun addComment(activity: Activity, addCommentRequest: AddCommentRequest)
        fun deleteComment(activity: Activity, deleteCommentRequest: DeleteCommentRequest)
        fun likeUnlikeComment(activity: Activity, likeUnlikeCommentRequest: LikeUnlikeCommentRequest)
        fun replyComment(activity: Activity, replyCommentRequest: ReplyCommentRequest)
        fun deleteReply(activity: Activity, deleteReplyRequest: DeleteReplyRequest)
        fun likeUnlikeReply(activity: Activity, likeUnlikeCommentRequest: LikeUnlikeReplyRequest)
        /**
         * Reporting a comment and reporting a reply take the same ReportRequest type, so only the
         * method chosen tells them apart.
         */
        fun reportComment(activity: Activity, reportRequest: ReportRequest)
        fun reportReply(activity: Activity, reportRequest: ReportRequest)
    }

    interface View : BaseMvpView {
        fun getCommentList(commentListResponse: CommentListResponse)
        fun commentAdded(resOnlyMessage: ResOnlyMessage)
        fun commentDeleted(resOnlyMessage: ResOnlyMessage)
        fun commentLikedUnliked(likeUnlikeCommentResponse: LikeUnlikeCommentResponse)
        fun replyAdded(replyCommentResponse: ReplyCommentResponse)
        fun replyDeleted(resOnlyMessage: ResOnlyMessage)
        /**
         * Reply likes reuse the comment response type, so this callback receives a
         * LikeUnlikeCommentResponse.
         */
        fun replyLikedUnliked(likeUnlikeCommentResponse: LikeUnlikeCommentResponse)
        fun commentReported(resOnlyMessage: ResOnlyMessage)
        fun replyReported(resOnlyMessage: ResOnlyMessage)

        /**
         * The message is nullable, so implementations must handle missing text.
         */
        fun error(message: String?)
    }
}
