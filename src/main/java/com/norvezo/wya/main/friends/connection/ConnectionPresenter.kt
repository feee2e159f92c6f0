/*
 * Sends two kinds of requests through the service from getService(): fetching a page of
 * connections and answering a friend request. Results or error messages go to the attached view.
 * Both methods run the request on a new thread and receive its result on the Android main thread,
 * so view callbacks and ProgressUtil.dismiss() run on the UI thread. Both methods handle errors
 * the same way: for an HTTP error the view gets the JSON "error" field of the body if it has one,
 * and otherwise the throwable's text.
 */
package com.norvezo.wya.main.friends.connection

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.ConnectionModel
import com.norvezo.wya.model.RespondFriendModel
import com.norvezo.wya.model.RespondFriendRequest
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class ConnectionPresenter : BaseMvpPresenterImpl<Connection.View>(), Connection.Presenter {
    /**
     * page is passed straight to getConnections and activity is not used; unlike GroupPresenter,
     * no progress dialog is shown here, yet both outcomes call dismiss.
     */
    override fun loadUpdatedData(activity: FragmentActivity, page: Int) {
        getService().getConnections(page)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<ConnectionModel> {
                    // observeOn puts this on the main thread; mView?. skips the update when mView
                    // is null.
                    override fun call(model: ConnectionModel) {
                        ProgressUtil.dismiss()
                        mView?.showUpdatedData(model)
                        Log.d("TAG",model.toString())
                    }
                }, object : Action1<Throwable> {
                    override fun call(throwable: Throwable) {
                        // For example, a body of {"error":"Invalid page"} shows "Invalid page",
                        // while {"status":"fail"} has no error key and shows the exception's own
                        // text.
                        if (throwable is HttpException) {
                            try {
                                val body = throwable.response().errorBody()
                                // The error body is expected to be a JSON object with an optional
                                // "error" string. A body that is not JSON throws here, and the
                                // catch prints it and shows the throwable's text to the view.
                                val jObjError = JSONObject(body!!.string())
                                if (jObjError.has("error")) {
                                    val msg = jObjError.getString("error")
                                    // If mView is null, the !! throws; that is an Exception, so
                                    // the catch below takes it, and its mView?. call then shows
                                    // nothing.
                                    mView!!.showMessage(msg)
                                } else {
                                    mView!!.showMessage(throwable.toString())
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                mView?.showMessage(throwable.toString())
                            }

                        } else {
                            // A null throwable.message still reaches the view, as the text "null"
                            // produced by toString().
                            if (mView != null) {
                                mView!!.showMessage(throwable.message.toString())
                            }
                        }
                        // Runs last on the error path, after whichever branch handed a message to
                        // the view.
                        ProgressUtil.dismiss()
                    }
                })
    }

    /**
     * Same flow as loadUpdatedData, but it posts the RespondFriendRequest to respondToFriend and
     * reports through showUpdatedRespondData; activity is again unused.
     */
    override fun loadUpdatedRespondData(activity: FragmentActivity, respondFriendRequest: RespondFriendRequest) {
        getService().respondToFriend(respondFriendRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<RespondFriendModel> {
                    override fun call(model: RespondFriendModel) {
                        ProgressUtil.dismiss()
                        mView?.showUpdatedRespondData(model)
                        Log.d("TAG",model.toString())
                    }
                }, object : Action1<Throwable> {
                    // Error handling matches loadUpdatedData, including the fallback when the body
                    // is not JSON or mView is null.
                    override fun call(throwable: Throwable) {
                        if (throwable is HttpException) {
                            try {
                                val body = throwable.response().errorBody()
                                val jObjError = JSONObject(body!!.string())
                                if (jObjError.has("error")) {
                                    val msg = jObjError.getString("error")
                                    mView!!.showMessage(msg)
                                } else {
                                    mView!!.showMessage(throwable.toString())
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                mView?.showMessage(throwable.toString())
                            }

                        } else {
                            if (mView != null) {
                                mView!!.showMessage(throwable.message.toString())
                            }
                        }
                        ProgressUtil.dismiss()
                    }
                })
    }
}
