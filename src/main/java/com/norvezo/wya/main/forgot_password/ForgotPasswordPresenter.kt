/*
 * Sends a forgot-password request through the shared service and reports the outcome to the
 * attached view. It shows a loading dialog, runs the call on a new thread and handles the reply on
 * the main thread. Success goes to showUpdatedData and any failure to showMessage. The view must
 * be attached first, or replies are dropped while the dialog is still dismissed.
 */
package com.norvezo.wya.main.forgot_password

import android.support.v4.app.FragmentActivity
import android.util.Log
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.ForgotPasswordRequest
import com.norvezo.wya.utils.ProgressUtil
import org.json.JSONObject
import retrofit2.HttpException
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ForgotPasswordPresenter : BaseMvpPresenterImpl<ForgotPassword.View>(), ForgotPassword.Presenter {

    override fun loadUpdatedData(activity: FragmentActivity, forgotPasswordRequest: ForgotPasswordRequest) {
        // Both callbacks dismiss this dialog; the error callback does so only after its message is
        // shown.
        ProgressUtil.show(activity, "Loading...")

        service.forgotPassword(forgotPasswordRequest).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            ProgressUtil.dismiss()
                            mView?.showUpdatedData(response)
                            Log.d("TAG", response.toString())
                        },
                        { error ->
                            if (error is HttpException) {
                                // If an HTTP error body has an "error" field, that text is shown.
                                // Any other body shows the exception text. A body that cannot be
                                // read or parsed also shows the exception text.
                                try {
                                    val body =
                                            error.response().errorBody()!!
                                    // The body stream can be consumed only once, so it is read
                                    // into a string before parsing.
                                    val errorBody = body.string()
                                    val json = JSONObject(errorBody)
                                    // For example, {"error":"Unknown email"} shows Unknown email,
                                    // while {"status":400} shows the HttpException text.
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
                                // Non-HTTP failures show the throwable's message, and a null
                                // message is printed as "null".
                                if (mView != null)
                                    mView!!.showMessage(error.message.toString())
                            }
                            ProgressUtil.dismiss()
                        }
                )
    }
}
