/*
 * Implements the onboarding presenter. The OnboardingRequest loader shows a progress indicator,
 * fetches from the service on a new thread, and delivers the result or an error message to the
 * attached view on the main thread. The view reference comes from the base class and may be null
 * after detaching. The ContactsRequest overload only shows the progress indicator.
 */
package com.norvezo.wya.main.onboarding

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.ContactsRequest
import com.norvezo.wya.model.OnboardingRequest
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ContactsPresenter : BaseMvpPresenterImpl<Contacts.View>(), Contacts.Presenter {

    override fun loadUpdatedData(activity: FragmentActivity, onboardingRequest: ContactsRequest) {

        ProgressUtil.show(activity, "Loading...")

    }

    override fun loadUpdatedData(activity: FragmentActivity, onboardingRequest: OnboardingRequest) {

        ProgressUtil.show(activity, "Loading...")


        // The service call runs on a fresh thread, and both callbacks are moved to the Android
        // main thread so they can touch the UI.
        getService().getOnBoardings(onboardingRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn (AndroidSchedulers.mainThread())
                .subscribe (
                        {response ->
                            ProgressUtil.dismiss()
                            // The safe call drops the result when no view is attached.
                            mView?.showUpdatedData(response)

                        },
                        { error ->
                            if (error is HttpException) {

                                // A failure while reading or parsing the error body is logged,
                                // and the exception text is shown then.
                                try {
                                    // The error body is read once as a string and parsed as JSON,
                                    // for example {"error":"Invalid user"}, which shows "Invalid
                                    // user".
                                    val errorBody = error.response().errorBody()
                                    val errorySt = errorBody!!.string()
                                    val jObjError = JSONObject(errorySt)

                                    if (jObjError.has("error")) {
                                        // If mView is null here, the resulting exception is caught
                                        // below, where the safe call then shows nothing.
                                        mView!!.showMessage(jObjError.getString("error"))

                                    } else {
                                        mView!!.showMessage(error.toString())
                                    }


                                } catch (e1: Exception) {
                                    e1.printStackTrace()
                                    mView?.showMessage(error.toString())
                                }

                            } else if (mView != null) {
                                // A Throwable with no message displays the text "null", because
                                // toString on a null String? returns that word.
                                mView!!.showMessage(error.message.toString())
                            }
                            // Runs after every error branch, so the indicator is dismissed whether
                            // or not a message was shown.
                            ProgressUtil.dismiss()
                        }
                )

    }


}
