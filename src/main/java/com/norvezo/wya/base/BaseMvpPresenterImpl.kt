/*
 * Base presenter that sends invite and family-request replies through the API client and passes
 * results to the attached view. Each request runs on a new thread and reports back on the Android
 * main thread: success shows the result, records the activity and starts the background location
 * service; failure shows the error body's "error" field when it parses, else the exception text.
 * Results that arrive after detachView are not shown.
 */
package com.norvezo.wya.base

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.util.Log

import com.github.nkzawa.socketio.client.Socket
import com.norvezo.wya.R
import com.norvezo.wya.api.WYAService
import com.norvezo.wya.api.WyaAPI
import com.norvezo.wya.model.RespondFamilyModel
import com.norvezo.wya.model.RespondInviteRequest
import com.norvezo.wya.service.BackgroundLocationService
import com.norvezo.wya.utils.PrefKeys
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Subclasses reach the attached view through mView and the last activity that got a successful
 * reply through activity.
 */
open class BaseMvpPresenterImpl<V : BaseMvpView> : BaseMvpPresenter<V> {

    protected var mView: V? = null

    protected var activity: FragmentActivity? = null

    private var mSocket: Socket? = null
    /**
     * Renames the property getter on the JVM so it does not clash with the getService function
     * below.
     */
    @get:JvmName("wyaService")
    var service: WyaAPI

    /**
     * service is built at construction, so it is set before any request.
     */
    init {
        service = WYAService.createWYAService(PrefKeys.TOKEN)
    }

    override fun attachView(view: V) {
        this.mView = view
    }

    /**
     * From Android O a background app may not start a plain service, so startForegroundService is
     * used, and the service must then call startForeground promptly.
     */
    protected fun startBackgroundLocationService(activity: FragmentActivity) {
        val intent = Intent(activity.baseContext, BackgroundLocationService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent)
        } else {
            // Pre-O behavior.
            activity.startService(intent)
        }
    }

    override fun detachView() {
        this.mView = null
    }

    /**
     * Rebuilds the client from PrefKeys.TOKEN before sending. It dismisses progress on both paths
     * but does not show it, so any progress dialog is the caller's.
     */
    override fun loadUpdatedData(activity: FragmentActivity, respondInviteRequest: RespondInviteRequest) {
        setSecretToken()
        // The Subscription is not kept, so detachView does not cancel the request; callbacks still
        // run later.
        service.respondInvite(respondInviteRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ respondInviteModel ->

                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(respondInviteModel)
                    Log.i("TAG", "respondInvite response" + respondInviteModel.toString())
                    // activity is recorded only after a successful reply.
                    this.activity = activity
                    startBackgroundLocationService(activity)
                }, { throwable ->
                    if (throwable is HttpException) {
                        // The error body is expected as JSON. Its "error" string is shown, else
                        // the exception text, which is also shown when reading or parsing fails.
                        try {
                            val body = throwable.response().errorBody()
                            val responseBody = body!!.string()
                            val jsonObject = JSONObject(responseBody)
                            Log.i("TAG", "respondInvite response" + jsonObject.toString())
                            if (jsonObject.has("error")) {
                                // If the view was detached, the !! throws into the catch below,
                                // whose safe call then shows nothing.
                                mView!!.showMessage(jsonObject.getString("error"))
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } else if (mView != null) {
                        // A null message is shown as the text null.
                        mView!!.showMessage(throwable.message.toString())
                    }
                    ProgressUtil.dismiss()

                })

    }

    fun getService(): WyaAPI = service

    /**
     * Requests already subscribed keep the client they were sent with.
     */
    fun setSecretToken() {
        service = WYAService.createWYAService(PrefKeys.TOKEN)
    }

    /**
     * Unlike loadUpdatedData it shows the loading dialog itself and keeps the current client;
     * error handling is the same.
     */
    override fun updateFamilyStatue(activity: FragmentActivity, respondFamilyModel: RespondFamilyModel) {
        ProgressUtil.show(activity as Activity, activity.getString(R.string.loading))
        service.respondToFamilyRequest(respondFamilyModel)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ resOnlyMessage ->
                    ProgressUtil.dismiss()
                    mView?.showFamilyResponse(resOnlyMessage)
                    Log.i("TAG", "respondInvite response" + resOnlyMessage.toString())
                    this.activity = activity
                    startBackgroundLocationService(activity)
                }, { throwable ->
                    if (throwable is HttpException) {
                        try {
                            val body = throwable.response().errorBody()
                            val responseBody = body!!.string()
                            val jsonObject = JSONObject(responseBody)
                            Log.i("TAG", "respondInvite response" + jsonObject.toString())
                            if (jsonObject.has("error")) {
                                mView!!.showMessage(jsonObject.getString("error"))
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } else if (mView != null) {
                        mView!!.showMessage(throwable.message.toString())
                    }
                    ProgressUtil.dismiss()
                })
    }
}
