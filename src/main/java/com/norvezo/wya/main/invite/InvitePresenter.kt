/*
 * Loads data for the invite screen through three loadUpdatedData overloads: one fetches the invite
 * list, one sends an invite request and one fetches ads. Each runs its service call on a new
 * thread, delivers the result on the Android main thread and passes it to the attached view's
 * showUpdatedData, or an error text to showMessage. The view is read from mView on each callback,
 * so results that arrive after the view is gone are not shown. Only the invite-list call can skip
 * the progress dialog, and only the ads call leaves out the JSON error parsing.
 */
package com.norvezo.wya.main.invite

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.SendInviteRequest
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

class InvitePresenter : BaseMvpPresenterImpl<Invite.View>(), Invite.Presenter {

    /**
     * With isSilentUpdate true no progress dialog is shown, so a background refresh does not block
     * the screen; the dialog is dismissed on both outcomes either way.
     */
    override fun loadUpdatedData(activity: FragmentActivity, isSilentUpdate: Boolean) {

        if (!isSilentUpdate)
            ProgressUtil.show(activity, activity.getString(R.string.loading))

        getService()
                .getInvites()
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ invitesModel ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(invitesModel)
                    Log.d("TAG", invitesModel.toString())
                }) { throwable ->

                    if (throwable is HttpException) {
                        // For HTTP errors the body is parsed as JSON and its "error" field is
                        // shown. Without that field, the exception text is shown. If reading or
                        // parsing fails, the stack trace is printed and the exception text is
                        // shown.
                        val obj: JSONObject
                        try {
                            val body = throwable.response().errorBody()
                            val bodyString = body!!.string()
                            obj = JSONObject(bodyString)
                            if (obj.has("error")) {
                                // If mView is null, the !! here throws a NullPointerException that
                                // the catch below absorbs, and the safe call there then shows
                                // nothing.
                                mView!!.showMessage(obj.getString("error"))
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } else if(mView != null){
                        // Non-HTTP failures, such as network errors, show only the exception's
                        // message; a null message becomes the string "null".
                        mView!!.showMessage(throwable.message.toString())
                    }

                    ProgressUtil.dismiss()

                }

    }

    /**
     * Sends the invite without showing a progress dialog, yet dismisses it on completion. Error
     * bodies are handled as in the invite-list load: for example {"error":"Already invited"} shows
     * Already invited, while a body without that key, or one that is not JSON, shows the
     * exception's toString.
     */
    override fun loadUpdatedData(activity: FragmentActivity, sendInviteRequest: SendInviteRequest) {

        getService()
                .sendInvite(sendInviteRequest)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ sendInviteModel ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(sendInviteModel)
                    Log.d("TAG", sendInviteModel.toString())
                }) { throwable ->

                    if (throwable is HttpException) {
                        val obj: JSONObject
                        try {
                            val body = throwable.response().errorBody()
                            val bodyString = body!!.string()
                            obj = JSONObject(bodyString)
                            if (obj.has("error")) {
                                mView!!.showMessage(obj.getString("error"))
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } else if(mView != null){
                        // Unlike the invite-list load, non-HTTP failures here show the whole
                        // exception's toString, class name included, rather than only its message.
                        mView!!.showMessage(throwable.toString())
                    }

                    ProgressUtil.dismiss()

                }

    }

    /**
     * Fetches ads and always shows the progress dialog; every error, HTTP or not, shows only the
     * exception's message, with no parsing of the error body.
     */
    override fun loadUpdatedData(activity: FragmentActivity) {
        ProgressUtil.show(activity, activity.getString(R.string.loading))

        getService()
                .getAds()
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ sendInviteModel ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(sendInviteModel)
                    Log.d("TAG", sendInviteModel.toString())
                }) { throwable ->
                    ProgressUtil.dismiss()
                    if (mView != null) mView!!.showMessage(throwable.message.toString())

                }
    }
}
