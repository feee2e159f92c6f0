/*
 * Loads notification pages and sends delete requests, forwarding each result to the attached
 * Notification.View through the overload that matches its model type. Both calls run on a new
 * thread and deliver on the main thread, and both dismiss the progress indicator on success and on
 * failure. They share the same error handling: the "error" key from the HTTP body, or else the
 * exception text. Only the page fetch shows an indicator itself.
 */
package com.norvezo.wya.main.notifications

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.DeleteNotificationRequest
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class NotificationPresenter() : BaseMvpPresenterImpl<Notification.View>(), Notification.Presenter {
    /**
     * Kept apart from the page overload by its parameter type.
     */
    override fun loadUpdatedData(activity: FragmentActivity, deleteNotificationRequest: DeleteNotificationRequest) {
        getService()
                .deleteNotification(deleteNotificationRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // This method never calls ProgressUtil.show, yet it dismisses on both
                            // paths.
                            ProgressUtil.dismiss()
                            mView?.showUpdatedData(it)
                            Log.d("TAG", "${it}")
                        },
                        {
                            when (it) {
                                is HttpException -> {
                                    // A missing or non-JSON error body is caught, printed, and
                                    // the exception's own text is shown instead.
                                    try {

                                        val jsonObject = JSONObject(it.response().errorBody()!!.string())
                                        if (jsonObject.has("error")) {
                                            // A body of {"error":"Not found"} shows "Not found",
                                            // while {} falls to the else and shows the exception's
                                            // class name and message. With a detached view the !!
                                            // throws, and the catch's mView?.showMessage then
                                            // shows nothing.
                                            mView!!.showMessage(jsonObject.getString("error"))
                                        } else {
                                            mView!!.showMessage(it.toString())
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        mView?.showMessage(it.toString())
                                    }
                                }
                                else -> {
                                    if (mView != null) {
                                        // Other failures show the throwable's message, or "null"
                                        // when it has none.
                                        mView!!.showMessage("${it.message}")
                                    }
                                }
                            }
                            // Runs after every failure branch, so error paths dismiss the
                            // indicator just as the success path does.
                            ProgressUtil.dismiss()
                        }
                )
    }

    override fun loadUpdatedData(activity: FragmentActivity, page: String) {
        // Shown before subscribing; the success callback dismisses it first thing and the failure
        // callback does so last.
        ProgressUtil.show(activity, activity.getString(R.string.loading))
        getService()
                .getNotifications(page)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            ProgressUtil.dismiss()
                            // A null item is skipped without touching the view, but the indicator
                            // has already been dismissed above.
                            if (it != null) {
                                mView?.showUpdatedData(it)
                                Log.d("TAG", "${it}")
                            }
                        },
                        {
                            when (it) {
                                is HttpException -> {
                                    try {

                                        // Errors are handled the same way as for delete: the
                                        // "error" key is read first, otherwise the exception text
                                        // is shown, and parse failures also show the exception text.
                                        val jsonObject = JSONObject(it.response().errorBody()!!.string())
                                        if (jsonObject.has("error")) {
                                            mView!!.showMessage(jsonObject.getString("error"))
                                        } else {
                                            mView!!.showMessage(it.toString())
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        mView?.showMessage(it.toString())
                                    }
                                }
                                else -> {
                                    if (mView != null) {
                                        // Same fallback as the delete call: the throwable's
                                        // message, interpolated so that a null becomes "null".
                                        mView!!.showMessage("${it.message}")
                                    }
                                }
                            }
                            ProgressUtil.dismiss()
                        }
                )
    }

}
