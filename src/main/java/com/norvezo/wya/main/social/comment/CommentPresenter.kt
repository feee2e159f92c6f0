/*
 * Turns comment and reply actions from a screen into calls on `service`, with a progress dialog
 * shown while each call runs and the outcome passed to the attached view. Each public method takes
 * the same path. It reads the loading text from the activity and shows the dialog, then subscribes
 * to one service call on a new thread. It observes on the main thread, so view callbacks and
 * dialog dismissal run there. A success goes to one matching view callback and is logged under
 * "TAG"; a failure is turned into a message by the same HTTP-error parsing in every method, and
 * the dialog is dismissed on both paths.
 */
package com.norvezo.wya.main.social.comment

import android.app.Activity
import android.util.Log

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.socialmedia.AddCommentRequest
import com.norvezo.wya.model.socialmedia.DeleteCommentRequest
import com.norvezo.wya.model.socialmedia.DeleteReplyRequest
import com.norvezo.wya.model.socialmedia.LikeUnlikeCommentRequest
import com.norvezo.wya.model.socialmedia.LikeUnlikeReplyRequest
import com.norvezo.wya.model.socialmedia.ReplyCommentRequest
import com.norvezo.wya.model.socialmedia.ReportRequest
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * `service` and `mView` come from BaseMvpPresenterImpl; `mView` is read when a result arrives, not
 * when the request starts, so a view detached in between gets no callback on the paths that use
 * `?.`.
 */
class CommentPresenter : BaseMvpPresenterImpl<Comment.View>(), Comment.Presenter {
    /**
     * Fetches page `page` of the comments for `postId` and gives the result to getCommentList; the
     * page number is passed through unchanged, with no check on its range here.
     */
    override fun loadCommentList(activity: Activity, page: Int, postId: String) {
        val loadingMessage = activity.getString(R.string.loading)
        // The dialog is shown before the subscription is made, so it is already up while the
        // request is in flight.
        ProgressUtil.show(activity, loadingMessage)

        // subscribeOn keeps the network call off the UI thread, and observeOn brings both
        // callbacks back to the main thread, which is needed because they dismiss a dialog and
        // update the view.
        service.getCommentList(postId, page)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Dismissing first means the dialog is already gone when the view handles the
                    // list.
                    ProgressUtil.dismiss()
                    mView?.getCommentList(it)
                    Log.d("TAG", it.toString())
                }, { throwable ->
                    (throwable as? HttpException)?.run {

                        // This block runs only when the failure is an HttpException; any other
                        // Throwable skips it, and the elvis after it shows throwable.message,
                        // which turns into the text "null" when the exception has no message.
                        try {
                            // The error body is a one-shot stream, so it is read into a string
                            // once and parsed from that string.
                            val errorJsonString = response().errorBody()!!.string()
                            val errorJson = JSONObject(errorJsonString)

                            // Example: a body of {"error":"Not allowed"} shows "Not allowed",
                            // while {"message":"Not allowed"} has no "error" key and falls through
                            // to the exception's own text.
                            if (errorJson.has("error")) {
                                // getString coerces non-string values, so {"error":404} shows
                                // "404".
                                mView!!.showMessage(errorJson.getString("error"))
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }

                        } catch (e: Exception) {
                            // A missing body, or one that is not a JSON object, ends here. The
                            // trace is printed and the view gets the exception's own text.
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } ?: mView?.showMessage(throwable.message.toString())

                    // Runs after whichever message path was taken, including the catch branch, so
                    // the dialog closes on every failure.
                    ProgressUtil.dismiss()

                })

    }

    /**
     * Posts the reply the caller built and hands the server's response to replyAdded; the show,
     * subscribe and dismiss order is the same as in loadCommentList.
     */
    override fun replyComment(activity: Activity, replyCommentRequest: ReplyCommentRequest) {
        val loadingMessage = activity.getString(R.string.loading)
        ProgressUtil.show(activity, loadingMessage)

        service.replyComment(replyCommentRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    ProgressUtil.dismiss()
                    mView?.replyAdded(it)
                    Log.d("TAG", it.toString())
                }, { throwable ->
                    (throwable as? HttpException)?.run {

                        try {
                            // A body that is empty or is not a JSON object makes JSONObject throw,
                            // which sends control to the catch below.
                            val errorJsonString = response().errorBody()!!.string()
                            val errorJson = JSONObject(errorJsonString)

                            if (errorJson.has("error")) {
                                mView!!.showMessage(errorJson.getString("error"))
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Uses the HttpException's text here, not the parse error's, so the
                            // user sees the HTTP failure rather than a JSON message.
                            mView?.showMessage(throwable.toString())
                        }

                    } ?: mView?.showMessage(throwable.message.toString())

                    ProgressUtil.dismiss()
                })
    }

    /**
     * Sends the new comment and passes the response to commentAdded; this method does not add the
     * comment to any list itself, so any list update rests on what the view does with that result.
     */
    override fun addComment(activity: Activity, addCommentRequest: AddCommentRequest) {
        val loadingMessage = activity.getString(R.string.loading)
        ProgressUtil.show(activity, loadingMessage)

        service.addComment(addCommentRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    ProgressUtil.dismiss()
                    mView?.commentAdded(it)
                    // The log runs after the view callback, so an exception thrown by commentAdded
                    // skips it.
                    Log.d("TAG", it.toString())
                }, { throwable ->
                    (throwable as? HttpException)?.run {

                        try {
                            val errorJsonString = response().errorBody()!!.string()
                            val errorJson = JSONObject(errorJsonString)

                            if (errorJson.has("error")) {
                                // Whatever text the server puts under "error" is shown to the user
                                // as it is, with no mapping to local strings.
                                mView!!.showMessage(errorJson.getString("error"))
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } ?: mView?.showMessage(throwable.message.toString())

                    ProgressUtil.dismiss()
                })

    }

    /**
     * The parameter is named addCommentRequest but carries a LikeUnlikeCommentRequest; one service
     * call is used for both liking and unliking, and this method makes no check of the current
     * like state.
     */
    override fun likeUnlikeComment(activity: Activity, addCommentRequest: LikeUnlikeCommentRequest) {
        val loadingMessage = activity.getString(R.string.loading)
        ProgressUtil.show(activity, loadingMessage)

        service.likeUnlikeComment(addCommentRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    ProgressUtil.dismiss()
                    // The view gets the raw response and must update its own like count or icon
                    // from it.
                    mView?.commentLikedUnliked(it)
                    Log.d("TAG", it.toString())
                }, { throwable ->
                    (throwable as? HttpException)?.run {

                        try {
                            val errorJsonString = response().errorBody()!!.string()
                            val errorJson = JSONObject(errorJsonString)

                            if (errorJson.has("error")) {
                                mView!!.showMessage(errorJson.getString("error"))
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } ?: mView?.showMessage(throwable.message.toString())

                    ProgressUtil.dismiss()
                })

    }

    /**
     * Does what likeUnlikeComment does, but for a reply, and reports the result through
     * replyLikedUnliked.
     */
    override fun likeUnlikeReply(activity: Activity, addCommentRequest: LikeUnlikeReplyRequest) {
        val loadingMessage = activity.getString(R.string.loading)
        ProgressUtil.show(activity, loadingMessage)

        service.likeUnlikeReply(addCommentRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    ProgressUtil.dismiss()
                    mView?.replyLikedUnliked(it)
                    Log.d("TAG", it.toString())
                }, { throwable ->
                    (throwable as? HttpException)?.run {

                        try {
                            val errorJsonString = response().errorBody()!!.string()
                            val errorJson = JSONObject(errorJsonString)

                            if (errorJson.has("error")) {
                                mView!!.showMessage(errorJson.getString("error"))
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } ?: mView?.showMessage(throwable.message.toString())

                    ProgressUtil.dismiss()
                })

    }

    /**
     * The result goes to commentDeleted. On failure the view only gets a message string, so it is
     * not told which comment the failed request was for.
     */
    override fun deleteComment(activity: Activity, deleteCommentRequest: DeleteCommentRequest) {
        val loadingMessage = activity.getString(R.string.loading)
        ProgressUtil.show(activity, loadingMessage)

        service.deleteComment(deleteCommentRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    ProgressUtil.dismiss()
                    // Nothing is removed locally before the server answers; a failed delete leaves
                    // the view's data as it was.
                    mView?.commentDeleted(it)
                    Log.d("TAG", it.toString())
                }, { throwable ->
                    (throwable as? HttpException)?.run {

                        try {
                            val errorJsonString = response().errorBody()!!.string()
                            val errorJson = JSONObject(errorJsonString)

                            if (errorJson.has("error")) {
                                mView!!.showMessage(errorJson.getString("error"))
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } ?: mView?.showMessage(throwable.message.toString())

                    ProgressUtil.dismiss()
                })

    }

    /**
     * Does what deleteComment does, but for a reply, and calls replyDeleted on success.
     */
    override fun deleteReply(activity: Activity, deleteReplyRequest: DeleteReplyRequest) {
        val loadingMessage = activity.getString(R.string.loading)
        ProgressUtil.show(activity, loadingMessage)

        service.deleteReply(deleteReplyRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    ProgressUtil.dismiss()
                    mView?.replyDeleted(it)
                    Log.d("TAG", it.toString())
                }, { throwable ->
                    (throwable as? HttpException)?.run {

                        try {
                            val errorJsonString = response().errorBody()!!.string()
                            val errorJson = JSONObject(errorJsonString)

                            if (errorJson.has("error")) {
                                mView!!.showMessage(errorJson.getString("error"))
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } ?: mView?.showMessage(throwable.message.toString())

                    ProgressUtil.dismiss()
                })

    }

    /**
     * reportComment and reportReply take the same ReportRequest type; only the service method and
     * the view callback differ between them.
     */
    override fun reportComment(activity: Activity, reportRequest: ReportRequest) {
        val loadingMessage = activity.getString(R.string.loading)
        ProgressUtil.show(activity, loadingMessage)

        service.reportComment(reportRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    ProgressUtil.dismiss()
                    // commentReported receives the server's response; any confirmation shown to
                    // the user comes from the view.
                    mView?.commentReported(it)
                    Log.d("TAG", it.toString())
                }, { throwable ->
                    (throwable as? HttpException)?.run {

                        try {
                            val errorJsonString = response().errorBody()!!.string()
                            val errorJson = JSONObject(errorJsonString)

                            if (errorJson.has("error")) {
                                mView!!.showMessage(errorJson.getString("error"))
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } ?: mView?.showMessage(throwable.message.toString())

                    ProgressUtil.dismiss()
                })

    }

    /**
     * Does what reportComment does, but sends the request to reportReply and calls replyReported
     * on success.
     */
    override fun reportReply(activity: Activity, reportRequest: ReportRequest) {
        val loadingMessage = activity.getString(R.string.loading)
        ProgressUtil.show(activity, loadingMessage)

        service.reportReply(reportRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    ProgressUtil.dismiss()
                    mView?.replyReported(it)
                    Log.d("TAG", it.toString())
                }, { throwable ->
                    (throwable as? HttpException)?.run {

                        try {
                            val errorJsonString = response().errorBody()!!.string()
                            val errorJson = JSONObject(errorJsonString)

                            if (errorJson.has("error")) {
                                mView!!.showMessage(errorJson.getString("error"))
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } ?: mView?.showMessage(throwable.message.toString())

                    // As in every method above, this dismissal also covers the non-HTTP branch,
                    // where the elvis has already shown the message.
                    ProgressUtil.dismiss()
                })

    }

}
