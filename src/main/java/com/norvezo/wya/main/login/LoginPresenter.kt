/*
 * Sends a sign-in request and hands the outcome to an attached Login.View. The request runs on a
 * new thread and is observed on the main thread, so every view call happens there. A non-null
 * token in the reply triggers setSecretToken, and each failure becomes one message chosen by
 * exception type.
 */
package com.norvezo.wya.main.login

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.R
import com.norvezo.wya.api.WYAIntercepter
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.LoginRequest
import com.norvezo.wya.utils.ProgressUtil

import java.net.UnknownHostException

import okhttp3.OkHttpClient

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LoginPresenter() : BaseMvpPresenterImpl<Login.View>(), Login.Presenter {
    override fun loadUpdatedData(activity: FragmentActivity, loginRequest: LoginRequest) {
        // Each call opens its own subscription.
        getService().signIn(loginRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            OkHttpClient().newBuilder()
                                    .addInterceptor(WYAIntercepter(it.token))
                                    .build()

                            // setSecretToken runs before the view sees the reply.
                            if (it.token != null) {
                                setSecretToken()
                            }

                            // A response that arrives after the view has been detached is dropped.
                            mView?.showUpdatedData(it)
                            Log.d("TAG", "login reply: ${it.message}")
                        },
                        {
                            // In every branch, a view that is detached before the failure arrives
                            // receives no message.
                            when (it) {
                                is HttpException -> {
                                    // Any failure reading the body, such as no body, non-JSON text
                                    // or a missing "error" key, is printed and the exception's own
                                    // message is shown instead.
                                    try {
                                        // A body of {"error":"Wrong password"} shows that text.
                                        // With a null mView the !! below throws, and the catch's
                                        // null check then skips the message.
                                        val jsonObject = JSONObject(it.response().errorBody()!!.string())
                                        mView!!.showMessage(jsonObject.getString("error"))
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        if (mView != null) {
                                            mView!!.showMessage("${it.message}")
                                        }
                                    }
                                }
                                is UnknownHostException -> {
                                    if (mView != null) {
                                        // The host name could not be resolved, so a localized
                                        // network-connection string from the activity's resources
                                        // replaces the raw text.
                                        mView!!.showMessage(activity.getString(R.string.network_connection))
                                    }
                                }
                                else -> {
                                    if (mView != null) {
                                        // String interpolation turns a null message into the text
                                        // "null".
                                        mView!!.showMessage("${it.message}")
                                    }
                                }
                            }
                            // Runs after every failure branch, caught parse errors included.
                            ProgressUtil.dismiss()
                        }
                )
    }
}
