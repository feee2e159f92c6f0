/*
 * Fetches chat data through the presenter's service and hands each result to the attached view:
 * QuickBlox details, a dialog id update, group details and a user's status. Every request is
 * subscribed on a new thread and observed on the Android main thread, so the view is touched only
 * on the UI thread. Success passes the model to showUpdatedData, and failure ends in showMessage.
 * The first three methods share an error path that prefers an "error" string from an HTTP error
 * body, while loadUserStatus shows only the exception's message. Only loadUserStatus shows the
 * progress indicator itself; the others just dismiss it.
 */
package com.norvezo.wya.main.chat

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.GetUserStatusModel
import com.norvezo.wya.model.GroupDetailModel
import com.norvezo.wya.model.QuickBloxDetailModel
import com.norvezo.wya.model.UpdateDialogIdModel
import com.norvezo.wya.model.UpdateDialogIdRequest
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ChatPresenter : BaseMvpPresenterImpl<Chat.View>(), Chat.Presenter {
    /* call function of QuickBlox data */
    override fun loadUpdatedData(activity: FragmentActivity) {
        // The request runs on a fresh thread, and results come back on the main thread, where the
        // view and ProgressUtil are called.
        service.getQuickBloxDetail()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ quickBloxDetailModel: QuickBloxDetailModel ->
                    ProgressUtil.dismiss()
                    // The safe call drops the result if no view is attached.
                    mView?.showUpdatedData(quickBloxDetailModel)
                    Log.d("TAG", "getQuickBloxDetail:" + quickBloxDetailModel.toString())
                }) { throwable: Throwable ->
                    ProgressUtil.dismiss()
                    if (throwable is HttpException) {
                        try {
                            // An HTTP error body is read as JSON. If it has an "error" key, that
                            // string is shown; otherwise the exception's text is shown. A missing
                            // or non-JSON body throws, is caught below and the exception's text
                            // is shown.
                            val errorBody = throwable.response().errorBody()!!.string()
                            val jsonObject = JSONObject(errorBody)
                            if (jsonObject.has("error")) {
                                val message = jsonObject.getString("error")
                                mView!!.showMessage(message)
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }
                    } else {
                        if (mView != null)
                            // Non-HTTP failures show only the message. A null message becomes the
                            // text "null" through Kotlin's toString on a nullable value.
                            mView!!.showMessage(throwable.message.toString())
                    }
                }
    }
    /* call function to update chat id*/
    override fun loadUpdatedData(activity: FragmentActivity, updateDialogIdRequest: UpdateDialogIdRequest) {
        // Sends the new dialog id to the server. Errors are handled as in the QuickBlox request,
        // except that a non-HTTP failure shows throwable.toString(), class name included, rather
        // than the bare message.
        service.updateDialogId(updateDialogIdRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ updateDialogIdModel: UpdateDialogIdModel ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(updateDialogIdModel)
                    Log.d("TAG", updateDialogIdModel.toString())
                }) { throwable: Throwable ->
                    if (throwable is HttpException) {
                        try {
                            val errorBody = throwable.response().errorBody()!!.string()
                            val jsonObject = JSONObject(errorBody)
                            // For example, a body of {"error":"Invalid id"} shows "Invalid id",
                            // while {"status":false} has no such key and shows the exception's
                            // text.
                            if (jsonObject.has("error")) {
                                val message = jsonObject.getString("error")
                                mView!!.showMessage(message)
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }
                    } else {
                        throwable.message
                        mView!!.showMessage(throwable.toString())
                    }
                    // Here the indicator is dismissed after the message is shown rather than
                    // before, once either branch has run.
                    ProgressUtil.dismiss()
                }
    }
    /* call function to load group details*/
    override fun loadUpdatedData(activity: FragmentActivity, groupId: String) {
        // Loads one group's details by id. Its error path matches updateDialogId, including the
        // dismiss at the end of the error handler.
        service.getGroupDetail(groupId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ groupDetailModel: GroupDetailModel ->
                    mView?.showUpdatedData(groupDetailModel)
                    Log.d("TAG", groupDetailModel.toString())
                }) { throwable: Throwable ->
                    if (throwable is HttpException) {
                        try {
                            val errorBody = throwable.response().errorBody()!!.string()
                            val jsonObject = JSONObject(errorBody)
                            if (jsonObject.has("error")) {
                                val message = jsonObject.getString("error")
                                mView!!.showMessage(message)
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }
                    } else {
                        throwable.message
                        mView!!.showMessage(throwable.toString())
                    }
                    ProgressUtil.dismiss()
                }
    }
    /* call function to load user status*/
    override fun loadUserStatus(activity: FragmentActivity, qbId: String) {
        // Shows a loading indicator with the activity's string before the call. Both the success
        // and the error handler dismiss it.
        ProgressUtil.show(activity, activity.getString(R.string.loading))
        service.getUserStatus(qbId).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ userStatusModel: GetUserStatusModel ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(userStatusModel)
                    Log.d("TAG", userStatusModel.toString())
                }) { throwable: Throwable ->
                    ProgressUtil.dismiss()
                    // There is no error-body parsing here: any failure, HTTP or not, shows only
                    // the exception's message.
                    if (mView != null)
                        mView!!.showMessage(throwable.message.toString())
                }
    }
}
