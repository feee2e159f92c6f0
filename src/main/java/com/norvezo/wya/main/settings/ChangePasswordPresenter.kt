/*
 * Sends a change-password request through service on a new thread and delivers the outcome on the
 * main thread, dismissing the progress indicator in both branches. A success goes to the view's
 * showUpdatedData and a failure goes to showMessage.
 */
package com.norvezo.wya.main.settings

import android.app.Activity
import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.ChangePasswordModel
import com.norvezo.wya.model.ChangePasswordRequest
import com.norvezo.wya.utils.ProgressUtil

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ChangePasswordPresenter : BaseMvpPresenterImpl<ChangePassword.View>(), ChangePassword.Presenter {

    override fun loadUpdatedData(activity: FragmentActivity, changePasswordRequest: ChangePasswordRequest) {
        ProgressUtil.show(activity as Activity, activity.getString(R.string.updating))
        service.changePassword(changePasswordRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ changePasswordModel: ChangePasswordModel ->
                    ProgressUtil.dismiss()
                    // If no view is attached when the response arrives, the result is dropped
                    // without error.
                    mView?.showUpdatedData(changePasswordModel)
                    Log.d("TAG", changePasswordModel.toString())
                }, { error: Throwable ->
                    ProgressUtil.dismiss()
                    // For HTTP errors the JSON body's "error" field is shown, otherwise the
                    // exception text; an unreadable or non-JSON body is logged and the exception
                    // text is shown.
                    if (error is HttpException) {
                        try {
                            val body: ResponseBody? = error.response().errorBody()
                            // A null errorBody fails the !! here and ends up in the same catch as
                            // a JSON parse failure.
                            val obj = JSONObject(body!!.string())
                            if (obj.has("error")) {
                                val message = obj.getString("error")
                                // getString also accepts a non-string "error" value and turns it
                                // into its text form.
                                mView!!.showMessage(message)
                            } else {
                                mView!!.showMessage(error.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(error.toString())
                        }
                    } else {
                        if (mView != null) {
                            // For failures that are not HTTP errors, a null message turns into the
                            // literal text "null" through toString.
                            mView!!.showMessage(error.message.toString())
                        }
                    }
                })
    }


}
