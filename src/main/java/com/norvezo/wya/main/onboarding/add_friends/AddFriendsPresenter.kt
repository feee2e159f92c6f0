/*
 * Runs three network calls for the add-friends screen (a user search, adding friends and fetching
 * users) and passes each result or error message to the attached view. Each call subscribes on a
 * new thread and observes on the main thread, so the callbacks touch the view and ProgressUtil on
 * the UI thread. On success, every call dismisses the progress dialog before showUpdatedData. On
 * error, each shows an HTTP body's "error" text, falls back to the exception's text, and then
 * dismisses the dialog. Only the search keeps its Subscription.
 */
package com.norvezo.wya.main.onboarding.add_friends

import android.support.v4.app.FragmentActivity
import android.util.Log
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.AddFriendsRequest
import com.norvezo.wya.model.GetUsersRequest
import com.norvezo.wya.utils.ProgressUtil
import org.json.JSONObject
import retrofit2.HttpException
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class AddFriendsPresenter : BaseMvpPresenterImpl<AddFriends.View>(), AddFriends.Presenter {

    /** The search in flight. A newer one drops it, so a late reply never replaces the newer list. */
    private var search: Subscription? = null

    override fun loadSearchData(activity: FragmentActivity, q: String, page: String) {
        // The dialog appears only for an empty query, so typed searches refresh the list without
        // one. Dismiss is still called on both outcomes, which is harmless when no dialog was
        // shown.
        if (q == "") ProgressUtil.show(activity, "Loading...")

        search?.unsubscribe()
        search = getService().searchUser(q, page)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ value ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(value)
                }, { error ->
                    if (error is HttpException) {
                        try {
                            val errorBody = error.response().errorBody()
                            val e = errorBody!!.string()
                            val botResponse = JSONObject(e)
                            // A JSON body with an "error" key shows the server's text. Any other
                            // JSON object shows the exception's text instead.
                            if (botResponse.has("error")) {
                                val errorMessage = botResponse.getString("error")
                                // If the view has detached, this !! throws inside the try, and the
                                // catch's safe call then shows nothing.
                                mView!!.showMessage(errorMessage)
                            } else {
                                mView!!.showMessage(error.toString())
                            }
                        } catch (e3: Exception) {
                            // If the body is absent or not JSON, the failure is logged and the
                            // exception text is shown.
                            e3.printStackTrace()
                            mView?.showMessage(error.toString())
                        }

                    } else if (mView != null) {
                        // Failures without an HTTP response show the throwable's message. A null
                        // message is shown as the text "null" through toString.
                        mView!!.showMessage(error.message.toString())
                    }
                    // This runs after every error branch, including the caught one, so the dialog
                    // always closes on failure.
                    ProgressUtil.dismiss()
                })
    }

    override fun loadUpdatedDataAddFriends(activity: FragmentActivity, addFriendsRequest: AddFriendsRequest) {
        ProgressUtil.show(activity, "Loading...")
        // Logs the chosen friends; the request's userId is the access token and stays out of the log.
        Log.i("addFriendsRequest:", "friends=" + addFriendsRequest.friends)
        // This subscription is not kept, so a second call does not cancel the first.
        getService().addFriend(addFriendsRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ value ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(value)
                }, { error ->
                    if (error is HttpException) {
                        try {
                            val errorBody = error.response().errorBody()
                            val botResponse =
                                    JSONObject(errorBody!!.string())
                            // Without an "error" key, getString throws and the catch below logs
                            // it and shows the exception text.
                            mView!!.showMessage(botResponse.getString("error"))
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(error.toString())
                        }

                    } else if (mView != null) {
                        mView!!.showMessage(error.message.toString())
                    }
                    ProgressUtil.dismiss()
                })

    }

    override fun loadUpdatedDataGetUsers(activity: FragmentActivity, getUsersRequest: GetUsersRequest) {
        ProgressUtil.show(activity, "Loading...")
        // The result goes to the same showUpdatedData as the search and add calls.
        getService().getUsers()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ value ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(value)
                }, { error ->
                    if (error is HttpException) {
                        try {
                            val errorBody = error.response().errorBody()
                            val botResponse =
                                    JSONObject(errorBody!!.string())
                            mView!!.showMessage(botResponse.getString("error"))
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(error.toString())
                        }

                    } else if (mView != null) {
                        mView!!.showMessage(error.message.toString())
                    }
                    ProgressUtil.dismiss()
                })
    }

}
