/*
 * Fetches pages of friends or groups from the service on a new thread and delivers each result or
 * error to the attached view on the main thread. For an HTTP error, both loaders pass the body's
 * "error" field to the view when it is present. Only the friends request is stored, so starting a
 * new one unsubscribes the previous one; group requests are never cancelled. Both paths also
 * dismiss the shared progress dialog.
 */
package com.norvezo.wya.main.friends

import android.util.Log
import android.support.v4.app.FragmentActivity
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.FriendListModel
import com.norvezo.wya.model.GroupListModel
import com.norvezo.wya.utils.ProgressUtil
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.HttpException
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class FriendListPresenter : BaseMvpPresenterImpl<FriendLists.View>(),
    FriendLists.Presenter {
    
    /** The friends request in flight. A newer one drops it, so a late reply never replaces the newer list. */
    private var friends: Subscription? = null

    override fun loadUpdatedData(activity: FragmentActivity, q: String, page: Int) {
        // With nothing in flight the field is null and the call is skipped. A dropped request
        // reports neither success nor failure, so the view's currentPage keeps the newer request's
        // value.
        friends?.unsubscribe()
        // Each request runs on its own new thread; the callbacks switch to the main thread so they
        // can update views.
        friends = getService().getFriends(q,page).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Action1<FriendListModel> {
                override fun call(t: FriendListModel?) {
                    // The dialog is dismissed here as well as in the view's handlers, so it closes
                    // even when no view is attached.
                    ProgressUtil.dismiss()
                    // A null item throws here while a view is attached.
                    mView?.showUpdatedData(t!!)
                    Log.d("TAG", t.toString())
                }
                
            }, object : Action1<Throwable> {
                override fun call(t: Throwable) {
                    // For an HTTP error, the body is parsed as JSON and its "error" field is
                    // shown, or else the exception text. If the body is missing or not JSON, the
                    // exception text is shown.
                    if (t is HttpException) {
                        var jObjError: JSONObject?
                        
                        try {
                            val body: ResponseBody? = t.response().errorBody()
                            jObjError = JSONObject(body!!.string())
                            if (jObjError.has("error")) {
                                mView!!.showMessage(jObjError.getString("error"))
                            } else {
                                mView!!.showMessage(t.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(t.toString())
                        }
                        
                    } else {
                        // Non-HTTP failures, such as a connection error, show the throwable's
                        // message; a null message reaches the view as the text "null" through
                        // toString().
                        if (mView != null) {
                            mView!!.showMessage(t.message.toString())
                        }
                    }
                    // Runs after every error branch, including the one that shows nothing because
                    // no view is attached.
                    ProgressUtil.dismiss()
                }
            })
    }
    
    /**
     * Mirrors loadUpdatedData for groups.
     */
    override fun loadUpdatedGroups(activity: FragmentActivity, q: String, page: Int) {
        // Unlike the friends request, this subscription is not stored. Overlapping group requests
        // all deliver, and whichever finishes last sets what the view shows.
        getService().getGroups(q,page).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Action1<GroupListModel> {
                override fun call(t: GroupListModel?) {
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(t!!)
                    Log.d("TAG", "getGroups:"+t.toString())
                }
                
            }, object : Action1<Throwable> {
                override fun call(t: Throwable) {
                    if (t is HttpException) {
                        var jObjError: JSONObject?
                        
                        try {
                            val body: ResponseBody? = t.response().errorBody()
                            jObjError = JSONObject(body!!.string())
                            if (jObjError.has("error")) {
                                mView!!.showMessage(jObjError.getString("error"))
                            } else {
                                mView!!.showMessage(t.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(t.toString())
                        }
                        
                    } else {
                        mView?.showMessage(t.message.toString())
                    }
                    ProgressUtil.dismiss()
                }
            })
    }
}
