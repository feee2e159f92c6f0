/*
 * Fetches one event's details by id and passes the ViewEventModel to the attached view. The
 * request runs on a new thread, and the result comes back on the main thread. A progress dialog is
 * opened first and dismissed on both success and failure. HTTP errors show the "error" field of a
 * JSON body when present; other failures show the exception's text.
 */
package com.norvezo.wya.main.events.viewevents

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ViewEventPresenter : BaseMvpPresenterImpl<ViewEvent.View>(), ViewEvent.Presenter {


    override fun loadUpdatedData(activity: FragmentActivity, eventId: String) {
        ProgressUtil.show(activity, "Loading...")
        val disposable = service.getEventDetails(eventId)

        // The subscription is not stored, so nothing here cancels it if the view detaches before
        // the request completes.
        disposable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    ProgressUtil.dismiss()

                    // If no view is attached when the result arrives, the safe call drops the
                    // result.
                    mView?.showUpdatedData(it)

                    Log.d("TAG", "$it")

                }, {

                    when (it) {
                        is HttpException ->{
                            // If the error body is missing or is not JSON, the failure is logged
                            // and the exception text is shown.
                            try {
                                val errorJsonString = it.response().errorBody()!!.string()
                                val jsonObject = JSONObject(errorJsonString)
                                if (jsonObject.has("error")){
                                    mView!!.showMessage(jsonObject.getString("error"))
                                }else
                                    mView!!.showMessage(it.toString())
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // The fallback shows the exception's toString, which includes the
                                // class name.
                                mView?.showMessage(it.toString())
                            }

                        }
                        else ->
                            if (mView != null)
                                // A null message is shown as the text "null".
                                mView!!.showMessage(it.message.toString())
                    }
                    // This dismissal runs on every error path, pairing with the show call at the
                    // start of loadUpdatedData.
                    ProgressUtil.dismiss()
                })
    }

}
