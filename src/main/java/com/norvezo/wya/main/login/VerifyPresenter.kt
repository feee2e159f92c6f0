/*
 * Drives phone verification with two calls: one sends a VerifyRequest, and the other asks the
 * server to resend the one-time code. Both first show a progress indicator with a localized text,
 * run the request on a new thread and observe it on the main thread. They dismiss the indicator on
 * success and on failure alike. Successes go to showUpdatedData on an attached view, and each
 * failure becomes a single showMessage.
 */
package com.norvezo.wya.main.login

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.verify.Verify
import com.norvezo.wya.model.VerifyRequest
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Implements Verify.Presenter while living in the login package, so its view type comes from the
 * verify package.
 */
class VerifyPresenter() : BaseMvpPresenterImpl<Verify.View>(), Verify.Presenter {
    override fun loadUpdatedData(activity: FragmentActivity, verifyRequest: VerifyRequest) {
        // The indicator is shown before subscribing, so it stays visible for the whole round trip,
        // and both callbacks below close it.
        ProgressUtil.show(activity, activity.getString(R.string.verifying))
        getService()
                .verifyPhoneNumber(verifyRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // The indicator is dismissed before the view is updated, if it is still
                            // attached.
                            ProgressUtil.dismiss()
                            mView?.showUpdatedData(it)
                            Log.i("TAG", it.toString())
                        },
                        {
                            when (it) {
                                is HttpException -> {
                                    // A missing or non-JSON error body is caught and printed, and
                                    // the exception's own text is shown. The indicator is still
                                    // dismissed below.
                                    try {
                                        val jsonObject = JSONObject(it.response().errorBody()!!.string())
                                        // The first matching key wins: {"error":"a","message":"b"}
                                        // shows "a", {"message":"b"} shows "b", and {} shows the
                                        // exception's toString, which is its class name followed
                                        // by its message.
                                        when {
                                            // With a detached view the !! throws, and the catch
                                            // then reaches mView?.showMessage, which does nothing
                                            // for a null view.
                                            jsonObject.has("error") -> mView!!.showMessage(jsonObject.getString("error"))
                                            jsonObject.has("message") -> mView!!.showMessage(jsonObject.getString("message"))
                                            else -> mView!!.showMessage(it.toString())
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        mView?.showMessage(it.toString())
                                    }
                                }
                                else -> {
                                    if (mView != null) {
                                        // Non-HTTP failures show the throwable's message, or
                                        // "null" when it has none.
                                        mView!!.showMessage("${it.message}")
                                    }
                                }
                            }
                            ProgressUtil.dismiss()
                        }
                )
    }

    /**
     * Overload with no request body; the activity is used only for the progress text.
     */
    override fun loadUpdatedData(activity: FragmentActivity) {
        ProgressUtil.show(activity, activity.getString(R.string.loading))
        // Uses the same threading and callbacks as the verify call; only the endpoint and the
        // error parsing differ.
        getService().resendOTP()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            ProgressUtil.dismiss()
                            mView?.showUpdatedData(it)
                            Log.i("TAG", it.toString())
                        },
                        {
                            when (it) {
                                is HttpException -> {
                                    try {
                                        // A body that is absent or not JSON falls to the catch, which
                                        // prints it and shows the exception's own text.
                                        val jsonObject = JSONObject(it.response().errorBody()!!.string())
                                        // Unlike the verify call, this one does not consult a
                                        // "message" key, so {"message":"b"} shows the exception's
                                        // toString instead.
                                        if (jsonObject.has("error")) {
                                            mView!!.showMessage(jsonObject.getString("error"))
                                        } else {
                                            mView!!.showMessage(it.toString())
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        mView?.showMessage(it.toString())
                                    }
                                }
                                else -> {
                                    if (mView != null) {
                                        mView!!.showMessage("${it.message}")
                                    }
                                }
                            }
                            // Reached from every failure branch, so the indicator shown at the
                            // start is closed on error too.
                            ProgressUtil.dismiss()
                        }
                )
    }
}
