/*
 * Runs the two sign-up network calls for a SignUp.View: one fetches the model returned by
 * getProfilePicAWSPresingedURL, and the other submits a SignUpRequest. Both calls subscribe on a
 * new thread and observe on the main thread. A success goes to the matching showUpdatedData
 * overload, and a failure goes to showMessage. For an HTTP error, the "error" field of the JSON
 * error body is used when it is present, and otherwise the exception text is shown. Any other
 * failure shows throwable.message.
 */
package com.norvezo.wya.main.signup

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.SignUpRequest
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SignUpPresenter : BaseMvpPresenterImpl<SignUp.View>(), SignUp.Presenter {

    /**
     * Calls ProgressUtil.dismiss() in both callbacks even though this method shows no dialog of
     * its own.
     */
    override fun loadUpdatedData(activity: FragmentActivity) {
        getService().getProfilePicAWSPresingedURL()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ dataResponse ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(dataResponse)
                }, { throwable ->
                    ProgressUtil.dismiss()
                    if(throwable is HttpException) {
                        // An error body that is missing or is not JSON falls back to the exception text.
                        try {
                            val body = throwable.response().errorBody()
                            val errorMsg = body!!.string()
                            val jsonObject = JSONObject(errorMsg)
                            if(jsonObject.has("error")) {
                                mView!!.showMessage(jsonObject.getString("error"))
                            }else{
                                mView!!.showMessage(throwable.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }
                    }else{
                        if (mView != null) {
                            mView!!.showMessage(throwable.message.toString())
                        }
                    }
                })
    }

    /**
     * Shows the signing-up dialog and submits the request; on failure the dialog is dismissed only
     * after the message has been shown, which is the reverse of the success path.
     */
    override fun loadUpdatedData(activity: FragmentActivity, signUpRequest: SignUpRequest) {
        ProgressUtil.show(activity, activity.getString(R.string.signing_up))
        getService().signUp(signUpRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ dataResponse ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(dataResponse)
                }, { throwable ->//error callback
                    if(throwable is HttpException) {
                        try {
                            val body = throwable.response().errorBody()
                            val errorMsg = body!!.string()
                            val jsonObject = JSONObject(errorMsg)
                            // Logs the parsed body before a message is chosen; a non-JSON body
                            // throws in the JSONObject constructor above, so this log is skipped.
                            Log.i("HttpException", "errorMsg:"+jsonObject.toString())
                            if(jsonObject.has("error")) {
                                mView!!.showMessage(jsonObject.getString("error"))
                            }else{
                                mView!!.showMessage(throwable.toString())
                            }
                        } catch (e: Exception) {
                            // Any failure while reading or parsing the body, including the !! on a
                            // missing body, falls back to the HttpException's own string.
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }
                    }else{
                        if (mView != null) {
                            // A null throwable.message is shown as the text "null".
                            mView!!.showMessage(throwable.message.toString())
                        }
                    }
                    // Runs after every error branch, whether or not parsing threw, because the
                    // catch above handles the exception and lets execution continue here.
                    ProgressUtil.dismiss()
                })
    }
}
