/*
 * Implements the create and edit contract by sending a CreateEventRequest to the service's
 * addEvent or editEvent call while a progress dialog is shown on the given activity. Each request
 * runs on a new thread, and its result is handled on the Android main thread. A success is passed
 * to showUpdatedData. A failure becomes a message on the view, and for HTTP failures the "error"
 * field of the JSON error body is shown first. The two methods differ only in which service call
 * they make.
 */
package com.norvezo.wya.main.events.createevent

import android.support.v4.app.FragmentActivity
import android.util.Log
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.CreateEventRequest
import com.norvezo.wya.utils.ProgressUtil
import org.json.JSONObject
import retrofit2.HttpException
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CreatePresenter : BaseMvpPresenterImpl<CreateEvent.View>(), CreateEvent.Presenter {
    override fun loadEditData(activity: FragmentActivity, createEventRequest: CreateEventRequest) {
        ProgressUtil.show(activity, "Loading...")
        // subscribeOn moves the network call off the caller's thread, and observeOn brings both
        // callbacks back to the main thread so the dialog and view can be touched.
        getService().editEvent(createEventRequest).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ createEventModel ->
                    ProgressUtil.dismiss()
                    // When mView is null the result is dropped, but the dialog is already
                    // dismissed.
                    mView?.showUpdatedData(createEventModel)
                    Log.d("TAG", createEventModel.toString())
                }, { error ->

                    if (error is HttpException) {
                        // If the error body is missing or is not JSON, the stack trace is
                        // printed and the exception's own description is shown.
                        try {
                            val body = error.response().errorBody()
                            val jsonObject = JSONObject(body!!.string())
                            if (jsonObject.has("error")) {
                                // If mView is null, the !! throws inside the try, and the catch's
                                // safe call then shows nothing.
                                mView!!.showMessage(jsonObject.getString("error"))
                            } else {
                                mView!!.showMessage(error.toString())
                            }
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                            mView?.showMessage(error.toString())
                        }

                    } else if (mView != null) {
                        mView!!.showMessage(error.message.toString())
                    }
                    // Dismiss runs after every failure branch, so the dialog is closed whether or
                    // not a message could be shown.
                    ProgressUtil.dismiss()
                })
    }

    override fun loadUpdatedData(activity: FragmentActivity, createEventRequest: CreateEventRequest) {
        ProgressUtil.show(activity, "Loading...")
        getService().addEvent(createEventRequest).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ createEventModel ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(createEventModel)
                    Log.d("TAG", createEventModel.toString())
                }, { error ->

                    if (error is HttpException) {
                        // Same error handling as in loadEditData: a JSON "error" field is shown
                        // first, then the exception text if that field is absent or the body
                        // cannot be parsed.
                        try {
                            val body = error.response().errorBody()
                            val jsonObject = JSONObject(body!!.string())
                            if (jsonObject.has("error")) {
                                mView!!.showMessage(jsonObject.getString("error"))
                            } else {
                                mView!!.showMessage(error.toString())
                            }
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                            mView?.showMessage(error.toString())
                        }

                    } else if (mView != null) {
                        mView!!.showMessage(error.message.toString())
                    }
                    // Closes the dialog on every failure, after any message is shown.
                    ProgressUtil.dismiss()
                })
    }
}
