/*
 * Fetches and updates the family mode through the shared service, using the view attached through
 * the base class. Each call shows a progress dialog, runs the request on a new thread and delivers
 * the result on the main thread. There the dialog is dismissed and the response goes to the view.
 * Failures become a message through the view's showMessage, not its error method. attachView must
 * come before either call: with no view attached, replies and messages are dropped, though the
 * dialog is still dismissed.
 */
package com.norvezo.wya.main.family

import android.support.v4.app.FragmentActivity
import android.util.Log
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.UpdateFamilyModeRequest
import com.norvezo.wya.utils.ProgressUtil
import org.json.JSONObject
import retrofit2.HttpException
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FamilyPresenter : BaseMvpPresenterImpl<Family.View>(), Family.Presenter {

    override fun loadGetFamilyMode(activity: FragmentActivity) {
        // The dialog stays up until one of the two callbacks below dismisses it.
        ProgressUtil.show(activity, activity.getString(R.string.loading))

        // The request runs on a fresh thread, and observeOn moves both callbacks to the main
        // thread so they can touch views.
        service.getMyFamilyMode().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            ProgressUtil.dismiss()
                            mView?.showGetFamilyMode(response)
                            Log.d("TAG", response.toString())
                        },
                        { error ->
                            if (error is HttpException) {
                                // For HTTP errors the body is read as JSON. An "error" field
                                // becomes the message, otherwise the exception text is shown. A
                                // missing or unparseable body is printed and the exception text shown.
                                try {
                                    val body =
                                            error.response().errorBody()!!
                                    // string() consumes the body stream, so the body is read once
                                    // into a local before parsing.
                                    val errorBody = body.string()
                                    val json = JSONObject(errorBody)
                                    if (json.has("error")) {
                                        mView!!.showMessage(json.getString("error"))
                                    } else {
                                        mView!!.showMessage(error.toString())
                                    }
                                } catch (exception: Exception) {
                                    exception.printStackTrace()
                                    mView?.showMessage(error.toString())
                                }
                            } else {
                                // Other errors show their message text. A null message becomes the
                                // string "null" through Kotlin's nullable toString.
                                if (mView != null)
                                    mView!!.showMessage(error.message.toString())
                            }
                            // Dismissed after the message in every error branch, because failures
                            // inside the try are caught rather than thrown.
                            ProgressUtil.dismiss()
                        }
                )
    }

    /**
     * Sends the new mode and hands the server's reply, of the same type as a fetch, to the view's
     * updateFamilyMode.
     */
    override fun updateFamilyMode(activity: FragmentActivity, updateFamilyModeRequest: UpdateFamilyModeRequest) {
        ProgressUtil.show(activity, activity.getString(R.string.loading))

        service.updateMyFamilyMode(updateFamilyModeRequest).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            ProgressUtil.dismiss()
                            mView?.updateFamilyMode(response)
                            Log.d("TAG", response.toString())
                        },
                        { error ->
                            if (error is HttpException) {
                                // Same mapping as in loadGetFamilyMode: a JSON "error" field wins,
                                // otherwise the exception text is shown. For example, a body of
                                // {"error":"Not allowed"} shows Not allowed.
                                try {
                                    val body =
                                            error.response().errorBody()!!
                                    val errorBody = body.string()
                                    val json = JSONObject(errorBody)
                                    if (json.has("error")) {
                                        mView!!.showMessage(json.getString("error"))
                                    } else {
                                        mView!!.showMessage(error.toString())
                                    }
                                } catch (exception: Exception) {
                                    exception.printStackTrace()
                                    mView?.showMessage(error.toString())
                                }
                            } else {
                                if (mView != null)
                                    mView!!.showMessage(error.message.toString())
                            }
                            ProgressUtil.dismiss()
                        }
                )
    }
}
