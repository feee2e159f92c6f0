/*
 * Runs the home screen's network calls, each an Rx chain that works on a new thread and sends its
 * results back to the main thread. Every method follows one path: optionally show a loading
 * dialog, call service, then dismiss the dialog and pass the result or an error message to mView.
 * HTTP errors are shown by their JSON "error" field when it exists. Other errors are shown by
 * their exception text. Only updateFamilyStatue goes further: after a successful response it
 * stores the activity and calls startBackgroundLocationService.
 */
package com.norvezo.wya.main.home

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.RespondFamilyModel
import com.norvezo.wya.model.SendInviteRequest
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class HomePresenter : BaseMvpPresenterImpl<Home.View>(), Home.Presenter {
    override fun loadLocationData(activity: FragmentActivity, isSilentUpdate: Boolean) {

        // A silent update shows no dialog, but both callbacks still call ProgressUtil.dismiss.
        if (!isSilentUpdate)
            ProgressUtil.show(activity, activity.getString(R.string.loading))

        // subscribeOn puts the request on a new thread, and observeOn brings the callbacks back to
        // the main thread, where ProgressUtil and mView are touched.
        service.getInviteLocation()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    ProgressUtil.dismiss()
                    mView?.showLocationData(data)
                    Log.d("TAG", data.toString())
                }, { e ->
                    if (e is HttpException) {
                        try {
                            // The error body is read as JSON. A null body (the !! throws) or
                            // non-JSON text both land in the catch, which prints a stack
                            // trace and shows the HttpException text.
                            val jsonObject = JSONObject(e.response().errorBody()!!.string())
                            // For example, a body of {"error":"Not found"} shows "Not found". A
                            // body of {"message":"x"} has no "error" key, so the HttpException
                            // text is shown.
                            if (jsonObject.has("error")) {
                                mView!!.showMessage(jsonObject.getString("error"))
                            } else {
                                mView!!.showMessage(e.toString())
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            mView?.showMessage(e.toString())
                        }
                    } else {
                        // A null exception message reaches the view as the text "null", because
                        // message.toString() is called on a nullable value.
                        if (mView != null)
                            mView!!.showMessage(e.message.toString())
                    }
                    ProgressUtil.dismiss()
                })
    }

    /**
     * Sends the invite request without showing a dialog. Success goes to showUpdatedData, the same
     * view method the getInvites overload uses.
     */
    override fun loadUpdatedData(activity: FragmentActivity, sendInviteRequest: SendInviteRequest) {
        service.sendInvite(sendInviteRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(data)
                    Log.d("TAG", data.toString())

                }, { e ->
                    if (e is HttpException) {
                        try {
                            val jsonObject = JSONObject(e.response().errorBody()!!.string())
                            if (jsonObject.has("error")) {
                                mView!!.showMessage(jsonObject.getString("error"))
                            } else {
                                mView!!.showMessage(e.toString())
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            mView?.showMessage(e.toString())
                        }
                    } else {
                        if (mView != null)
                            // Unlike the other methods, this one shows e.toString() for errors
                            // that are not HTTP errors, so the text includes the exception class
                            // name as well as the message.
                            mView!!.showMessage(e.toString())
                    }
                    ProgressUtil.dismiss()
                })
    }


    /**
     * Fetches the invite list through getInvites, using the same dialog and error flow as
     * loadLocationData, but success goes to showUpdatedData.
     */
    override fun loadUpdatedData(activity: FragmentActivity, isSilentUpdate: Boolean) {
        if (!isSilentUpdate)
            ProgressUtil.show(activity, activity.getString(R.string.loading))
        service.getInvites()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(data)
                    Log.d("TAG", data.toString())

                }, { e ->
                    if (e is HttpException) {
                        try {
                            val jsonObject = JSONObject(e.response().errorBody()!!.string())
                            if (jsonObject.has("error")) {
                                mView!!.showMessage(jsonObject.getString("error"))
                            } else {
                                mView!!.showMessage(e.toString())
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            mView?.showMessage(e.toString())
                        }
                    } else {
                        if (mView != null)
                            mView!!.showMessage(e.message.toString())
                    }
                    ProgressUtil.dismiss()
                })
    }

    override fun updateFamilyStatue(activity: FragmentActivity, respondFamilyModel: RespondFamilyModel) {
        // The dialog is shown unconditionally here, because this method takes no silent flag.
        ProgressUtil.show(activity, activity.getString(R.string.loading))
        service.respondToFamilyRequest(respondFamilyModel)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    ProgressUtil.dismiss()
                    mView?.showFamilyResponse(data)
                    Log.i("TAG", "respondInvite response$data")
                    // The activity is stored, and startBackgroundLocationService is called, only
                    // in the success callback. A failed response starts nothing.
                    this.activity = activity
                    startBackgroundLocationService(activity)
                }, { e ->
                    if (e is HttpException) {
                        try {
                            val jsonObject = JSONObject(e.response().errorBody()!!.string())
                            // This log line runs only after the body has parsed as JSON, so a body
                            // that is not JSON goes straight to the catch without being logged.
                            Log.i("TAG", "respondInvite response$jsonObject")
                            if (jsonObject.has("error")) {
                                mView!!.showMessage(jsonObject.getString("error"))
                            } else {
                                mView!!.showMessage(e.toString())
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            mView?.showMessage(e.toString())
                        }
                    } else {
                        if (mView != null)
                            mView!!.showMessage(e.message.toString())
                    }
                    // The dialog is dismissed after the message is shown, whichever branch was
                    // taken.
                    ProgressUtil.dismiss()
                })
    }

}
