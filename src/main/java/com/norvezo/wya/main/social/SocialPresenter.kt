/*
 * Sends the social feed's server requests: loading a page of posts, deleting, liking or unliking,
 * reporting and sharing a post. Each method builds an Rx call from the inherited service, runs it
 * on a new background thread and handles the result on the Android main thread. There it either
 * passes the response to the attached view or turns the failure into a message for the view. A
 * shared progress dialog is reached through ProgressUtil: delete, load and like show it before the
 * request, and every success and error handler dismisses it.
 */
package com.norvezo.wya.main.social

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.GetFamilyModeResponse
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.socialmedia.DeletePostRequest
import com.norvezo.wya.model.socialmedia.GetPostResponse
import com.norvezo.wya.model.socialmedia.LikePostModel
import com.norvezo.wya.model.socialmedia.LikeUnlikePostRequest
import com.norvezo.wya.model.socialmedia.ReportRequest
import com.norvezo.wya.model.socialmedia.SharePostRequest
import com.norvezo.wya.model.socialmedia.SharePostResponse
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Keeps no state of its own; the service, the nullable view reference and the progress dialog all
 * come from the base class or ProgressUtil.
 */
class SocialPresenter : BaseMvpPresenterImpl<Social.View>(), Social.Presenter {

    /**
     * Shows a deleting dialog, then sends the request; the server answers with a
     * GetFamilyModeResponse, which goes to the view's showUpdatedData.
     */
    override fun deleteSocialPost(activity: FragmentActivity, deletePostRequest: DeletePostRequest) {

        ProgressUtil.show(activity, activity.getString(R.string.deleting))
        service.deleteSocialPost(deletePostRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response: GetFamilyModeResponse ->
                            ProgressUtil.dismiss()
                            // The dialog is dismissed before this line, so it closes even when no
                            // view is attached and the safe call drops the data, leaving only the
                            // log entry.
                            mView?.showUpdatedData(response)
                            Log.d("TAG", response.toString())
                        },
                        { e: Throwable ->
                            if (e is HttpException) {
                                try {
                                    // The error body can be read only once, so it is read into a
                                    // string before parsing. If it is missing or not JSON, the
                                    // catch below prints the stack trace and shows the
                                    // exception text.
                                    val error_response = e.response().errorBody()!!.string()
                                    // For a body such as {"error":"Post not found"} the view shows
                                    // Post not found. A JSON object without that key falls back to
                                    // the exception text, which carries the HTTP status.
                                    val in_json = JSONObject(error_response)
                                    if (in_json.has("error")) {
                                        // If no view is attached, this !! throws inside the try.
                                        // The catch then prints the trace, and its safe call shows
                                        // nothing.
                                        mView!!.showMessage(in_json.getString("error"))
                                    } else {
                                        mView!!.showMessage(e.toString())
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                    mView?.showMessage(e.toString())
                                }

                            } else if (mView != null) {
                                // Failures that are not HTTP errors, such as a lost connection or
                                // a response body that fails to parse, show the raw exception
                                // text.
                                mView!!.showMessage(e.toString())
                            }
                            // Reached on every error path, including after the catch has run, so
                            // the dialog never outlives a failed request.
                            ProgressUtil.dismiss()
                        }
                )
    }

    /**
     * Loads one page of posts. The page number is passed straight to the service, so its start
     * value and bounds are set by the caller and the server.
     */
    override fun getSocialPosts(activity: FragmentActivity, page: Int) {

        ProgressUtil.show(activity, activity.getString(R.string.loading))
        service.getSocialPosts(page)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response: GetPostResponse ->
                            ProgressUtil.dismiss()
                            mView?.showUpdatedData(response)
                            Log.d("TAG", response.toString())
                        },
                        { e: Throwable ->
                            if (e is HttpException) {
                                try {
                                    // Unlike the other methods, this one logs the HttpException
                                    // itself before reading its body.
                                    Log.d("TAG", e.toString())
                                    val error_response = e.response().errorBody()!!.string()
                                    val in_json = JSONObject(error_response)
                                    if (in_json.has("error")) {
                                        mView!!.showMessage(in_json.getString("error"))
                                    } else {
                                        mView!!.showMessage(e.toString())
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                    mView?.showMessage(e.toString())
                                }

                            } else if (mView != null) {
                                mView!!.showMessage(e.toString())
                            }
                            ProgressUtil.dismiss()
                        }
                )
    }

    /**
     * A single request covers both like and unlike. The LikePostModel that the server returns goes
     * to the view, and this method changes no local state.
     */
    override fun likeUnlikePost(activity: FragmentActivity, likeUnlikePostRequest: LikeUnlikePostRequest) {

        ProgressUtil.show(activity, activity.getString(R.string.updating))
        service.likeUnlikePost(likeUnlikePostRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response: LikePostModel ->
                            ProgressUtil.dismiss()
                            mView?.showUpdatedData(response)
                            Log.d("TAG", response.toString())
                        },
                        { e: Throwable ->
                            if (e is HttpException) {
                                try {
                                    val error_response = e.response().errorBody()!!.string()
                                    val in_json = JSONObject(error_response)
                                    if (in_json.has("error")) {
                                        mView!!.showMessage(in_json.getString("error"))
                                    } else {
                                        mView!!.showMessage(e.toString())
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                    mView?.showMessage(e.toString())
                                }

                            } else if (mView != null) {
                                mView!!.showMessage(e.toString())
                            }
                            ProgressUtil.dismiss()
                        }
                )
    }

    /**
     * No dialog is shown before this request, yet both handlers call dismiss, which closes
     * whatever dialog ProgressUtil currently holds.
     */
    override fun reportSocialPost(activity: FragmentActivity, reportRequest: ReportRequest) {

        service.reportPost(reportRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response: ResOnlyMessage ->
                            ProgressUtil.dismiss()
                            // Reports have their own view callback, because the reply is a
                            // ResOnlyMessage and not updated post data.
                            mView?.postReported(response)
                            Log.d("TAG", response.toString())
                        },
                        { e: Throwable ->
                            if (e is HttpException) {
                                try {
                                    val error_response = e.response().errorBody()!!.string()
                                    val in_json = JSONObject(error_response)
                                    if (in_json.has("error")) {
                                        mView!!.showMessage(in_json.getString("error"))
                                    } else {
                                        mView!!.showMessage(e.toString())
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                    mView?.showMessage(e.toString())
                                }

                            } else if (mView != null) {
                                mView!!.showMessage(e.toString())
                            }
                            ProgressUtil.dismiss()
                        }
                )
    }

    /**
     * As with reporting, no dialog is shown first. The SharePostResponse goes to showUpdatedData,
     * as the feed and delete results do.
     */
    override fun sharePost(activity: FragmentActivity, sharePostRequest: SharePostRequest) {

        service.sharePost(sharePostRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response: SharePostResponse ->
                            ProgressUtil.dismiss()
                            mView?.showUpdatedData(response)
                            Log.d("TAG", response.toString())
                        },
                        { e: Throwable ->
                            if (e is HttpException) {
                                try {
                                    val error_response = e.response().errorBody()!!.string()
                                    val in_json = JSONObject(error_response)
                                    if (in_json.has("error")) {
                                        mView!!.showMessage(in_json.getString("error"))
                                    } else {
                                        mView!!.showMessage(e.toString())
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                    mView?.showMessage(e.toString())
                                }

                            } else if (mView != null) {
                                mView!!.showMessage(e.toString())
                            }
                            ProgressUtil.dismiss()
                        }
                )
    }
}
