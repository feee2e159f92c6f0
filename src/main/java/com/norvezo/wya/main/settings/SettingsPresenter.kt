/*
 * Runs the settings screen's network calls and hands their results to the attached Settings.View.
 * Each method gets an Rx call from getService(), subscribes on a new thread and observes on the
 * Android main thread, so both callbacks run on the UI thread. A success goes to the
 * showUpdatedData overload that matches the response type, and a failure goes to showMessage.
 * Three of the methods show a ProgressUtil dialog before the call and dismiss it as the first step
 * of both callbacks, so the dialog closes however the call ends. The view reference mView is read
 * only when a result arrives and may be null by then.
 */
package com.norvezo.wya.main.settings

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.OnOffNotificationRequest
import com.norvezo.wya.model.UpdateProfileRequest
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SettingsPresenter : BaseMvpPresenterImpl<Settings.View>(), Settings.Presenter {

    /**
     * Shows the loading dialog and then fetches the profile; the dialog is dismissed before either
     * the data or the error text reaches the view.
     */
    override fun loadProfileData(activity: FragmentActivity) {
        ProgressUtil.show(activity, activity.getString(R.string.loading))
        getService().getProfile("")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ dataResponse ->
                    //success callback
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(dataResponse)
                    Log.d("TAG", dataResponse.toString())
                }, { throwable ->
                    //error callback
                    ProgressUtil.dismiss()
                    if (mView != null) {
                        // throwable.message is nullable, and calling toString() on a null value
                        // gives the text "null" rather than throwing.
                        mView!!.showMessage(throwable.message.toString())
                    }
                })
    }

    override fun loadUpdatedData(activity: FragmentActivity) {
        // This request opens no progress dialog. On an HTTP error, the body is parsed as JSON and
        // its "error" field is shown if it exists. Any other failure shows its own message.
        getService().getProfilePicAWSPresingedURL()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ dataResponse ->
                    mView?.showUpdatedData(dataResponse)
                }, { throwable ->
                    if(throwable is HttpException) {
                        // A missing body, unreadable text or non-JSON content is caught here and
                        // printed, and the view gets the exception text.
                        try {
                            val body = throwable.response().errorBody()
                            // string() reads the body stream to its end, so the error body can be
                            // consumed only once.
                            val errorMsg = body!!.string()
                            val jsonObject = JSONObject(errorMsg)
                            // For a body such as {"error":"Email taken"} the view shows Email
                            // taken, while for {"message":"x"} it falls back to the exception's
                            // own toString text.
                            if(jsonObject.has("error")) {
                                mView!!.showMessage(jsonObject.getString("error"))
                            }else{
                                mView!!.showMessage(throwable.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }
                    } else if (mView != null) {
                        mView!!.showMessage(throwable.message.toString())
                    }
                })
    }

    /**
     * Sends the notification on/off request with the updating dialog shown; unlike the no-argument
     * overload, an HTTP error here shows only throwable.message and never reads a JSON error
     * field.
     */
    override fun loadUpdatedData(activity: FragmentActivity, onOffNotificationRequest: OnOffNotificationRequest) {
        ProgressUtil.show(activity, activity.getString(R.string.updating))
        getService().onOffNotification(onOffNotificationRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ dataResponse ->
                    //success callback
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(dataResponse)
                    Log.d("TAG", dataResponse.toString())
                }, { throwable ->
                    //error callback
                    ProgressUtil.dismiss()
                    if (mView != null) {
                        mView!!.showMessage(throwable.message.toString())
                    }
                })
    }

    /**
     * Follows the same flow as the notification overload but posts a profile update; which
     * overload runs is decided by the type of the request argument.
     */
    override fun loadUpdatedData(activity: FragmentActivity, updateProfileRequest: UpdateProfileRequest) {
        ProgressUtil.show(activity, activity.getString(R.string.updating))
        getService().updateProfile(updateProfileRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ dataResponse ->
                    //success callback
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(dataResponse)
                    Log.d("TAG", dataResponse.toString())
                }, { throwable ->
                    //error callback
                    ProgressUtil.dismiss()
                    if (mView != null) {
                        mView!!.showMessage(throwable.message.toString())
                    }
                })
    }
}
