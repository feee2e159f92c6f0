/*
 * Loads a page of event invitations and sends the user's response to an invitation. Both service
 * calls run on a new thread and report back to the attached view on the Android main thread. Both
 * share one error path: for an HttpException, the error body is read as JSON and its "error" field
 * is shown, falling back to the exception text; any other error shows its message.
 * ProgressUtil.dismiss runs on both success and failure, so a dialog left open does not outlive
 * the request.
 */
package com.norvezo.wya.main.events.eventinvitation

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.RespondEventRequest
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class EventInvitationPresenter : BaseMvpPresenterImpl<EventInvitation.View>(), EventInvitation.Presenter {


    /**
     * page and limit go unchanged to getEventInvitations. The progress dialog opens before the
     * request is built, so it covers the whole round trip.
     */
    override fun loadUpdatedData(activity: FragmentActivity,page:Int , limit: Int) {
        ProgressUtil.show(activity, "Loading...")
        val disposable = service.getEventInvitations(page,limit)

        // The request runs off the UI thread, and both callbacks are moved to the main thread so
        // they can touch the view and the dialog.
        disposable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    ProgressUtil.dismiss()

                    // The safe call skips the update when no view is attached at the time the
                    // result arrives.
                    mView?.showUpdatedData(it)

                    Log.d("TAG", "$it")

                }, {

                    // The order of the branches matters: only an HttpException has a response body
                    // worth reading. Network or parsing failures fall to the else branch.
                    when (it) {
                        is HttpException ->{
                            // Any failure while reading or parsing the body, including a null body
                            // or a null view, is logged, and the exception's message is shown.
                            try {
                                val errorJsonString = it.response().errorBody()!!.string()
                                val jsonObject = JSONObject(errorJsonString)
                                // For a body such as {"error":"some text"}, only "some text" is
                                // shown. A JSON body without that key shows the exception's
                                // toString instead.
                                if (jsonObject.has("error")){
                                    mView!!.showMessage(jsonObject.getString("error"))
                                }else
                                    mView!!.showMessage(it.toString())
                            } catch (e: Exception) {
                                e.printStackTrace()
                                if (mView != null)
                                    // message.toString() gives the word "null" when the exception
                                    // carries no message, so the view always receives a non-null
                                    // string.
                                    mView!!.showMessage(it.message.toString())
                            }

                        }
                        else ->
                            if (mView != null)
                                mView!!.showMessage(it.message.toString())
                    }
                    // This dismissal runs after every error branch, matching the one in the
                    // success callback.
                    ProgressUtil.dismiss()
                })
    }

    /**
     * ProgressUtil.show is not called here, yet both callbacks call ProgressUtil.dismiss.
     */
    override fun loadUpdatedRespondData(activity: FragmentActivity, respondEventRequest: RespondEventRequest) {
        service.respondEventRequest(respondEventRequest)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({

                        ProgressUtil.dismiss()

                        mView?.showUpdatedRespondData(it)

                        Log.d("TAG", "$it")

                    }, {

                        when (it) {
                            is HttpException ->{
                                try {
                                    val errorJsonString = it.response().errorBody()!!.string()
                                    val jsonObject = JSONObject(errorJsonString)
                                    if (jsonObject.has("error")){
                                        mView!!.showMessage(jsonObject.getString("error"))
                                    }else
                                        mView!!.showMessage(it.toString())
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    // This catch shows the exception's toString (class name plus
                                    // message), where loadUpdatedData's catch shows only the
                                    // message.
                                    mView?.showMessage(it.toString())
                                }

                            }
                            else ->
                                if (mView != null)
                                    mView!!.showMessage(it.message.toString())
                        }
                        ProgressUtil.dismiss()
                    })

    }

}
