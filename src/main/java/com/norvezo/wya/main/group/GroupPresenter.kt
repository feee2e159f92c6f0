/*
 * Loads the group list for the attached Group.View. It shows a progress dialog, requests groups on
 * a new thread and handles the outcome on the main thread. On success the GroupListModel goes to
 * the view. On failure the view gets an HTTP error's JSON "error" field, or else the throwable's
 * text. Both paths dismiss the dialog.
 */
package com.norvezo.wya.main.group

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.GroupListModel
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class GroupPresenter : BaseMvpPresenterImpl<Group.View>(), Group.Presenter {
    override fun loadUpdatedData(activity: FragmentActivity) {
        // Shown before subscribing so it covers the whole request; the success and error callbacks
        // each dismiss it.
        ProgressUtil.show(activity, "Loading...")
        // The arguments are fixed, an empty string and 1, so every call makes the same request.
        getService().getGroups("",1)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<GroupListModel> {
                    override fun call(model: GroupListModel) {
                        ProgressUtil.dismiss()
                        mView?.showUpdatedData(model)
                        Log.d("TAG",model.toString())
                    }
                }, object : Action1<Throwable> {
                    override fun call(throwable: Throwable) {
                        if (throwable is HttpException) {
                            try {
                                val body = throwable.response().errorBody()
                                // A non-JSON error body throws here. The exception is
                                // printed and the view is given the raw error instead.
                                val jObjError = JSONObject(body!!.string())
                                if (jObjError.has("error")) {
                                    val msg = jObjError.getString("error")
                                    // If mView is null, the !! throws and the catch below absorbs
                                    // it, so nothing is shown.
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
                                // A null throwable.message becomes the text "null" through
                                // toString().
                                mView!!.showMessage(throwable.message.toString())
                            }
                        }
                        ProgressUtil.dismiss()
                    }
                })
    }
}
