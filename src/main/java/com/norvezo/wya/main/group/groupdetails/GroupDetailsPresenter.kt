/*
 * Drives the group details screen by fetching a group's details, leaving a group or deleting one,
 * and passing each response to the view's showUpdatedData overload for that model type. All three
 * methods follow the same sequence: show a progress indicator on the activity, run the request
 * through the inherited service on a new thread, then dismiss the indicator and update the view on
 * the main thread. Errors go to the view's showMessage, which receives the "error" field of a JSON
 * HTTP error body when there is one.
 */
package com.norvezo.wya.main.group.groupdetails

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.DeleteGroupModel
import com.norvezo.wya.model.DeleteGroupRequest
import com.norvezo.wya.model.GroupDetailModel
import com.norvezo.wya.model.LeaveGroupModel
import com.norvezo.wya.model.LeaveGroupRequest
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class GroupDetailsPresenter : BaseMvpPresenterImpl<GroupDetails.View>(),
    GroupDetails.Presenter {

    /**
     * Success dismisses the indicator before updating the view and logging the model; the error
     * handler dismisses it last, after the message is shown.
     */
    override fun deleteGroup(activity: FragmentActivity, deleteGroupRequest: DeleteGroupRequest) {
        ProgressUtil.show(activity, activity.getString(R.string.deleting))
        service.deleteGroup(deleteGroupRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Action1<DeleteGroupModel> {
                override fun call(result: DeleteGroupModel) {
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(result)
                    Log.d("TAG", result.toString())
                }
            }, object : Action1<Throwable> {
                override fun call(throwable: Throwable) {
                    if (throwable is HttpException) {
                        try {
                            // The error body can be read only once. A missing body or non-JSON
                            // text falls into the catch, which prints the trace and shows the
                            // exception text.
                            val errorJsonString = throwable.response().errorBody()!!.string()
                            val jsonObject = JSONObject(errorJsonString)
                            // Example: a body of {"error":"Only the owner can delete"} shows that
                            // sentence; a JSON body without "error" shows the exception's toString
                            // text, which names the exception class and HTTP status.
                            if (jsonObject.has("error")) {
                                val error = jsonObject.getString("error")
                                // A detached view makes !! throw here; the catch below absorbs it,
                                // and its null-safe call shows nothing.
                                mView!!.showMessage(error)
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } else
                        mView?.let {
                            // Unlike the HTTP branch, this shows the message rather than
                            // toString(); a null message becomes the text "null" through Kotlin's
                            // nullable toString.
                            it.showMessage(throwable.message.toString())
                        }
                    // Hides the indicator after any error branch that completes, including the
                    // caught JSON failures.
                    ProgressUtil.dismiss()
                }
            })
    }

    /**
     * Leaves the group described by the request and shows the leaving label in the meantime;
     * success hands a LeaveGroupModel to the view, and errors follow the same path as deleteGroup.
     */
    override fun leaveGroup(activity: FragmentActivity, leaveGroupRequest: LeaveGroupRequest) {
        ProgressUtil.show(activity, activity.getString(R.string.leaving))
        service.leaveGroup(leaveGroupRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Action1<LeaveGroupModel> {
                override fun call(result: LeaveGroupModel) {
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(result)
                    Log.d("TAG", result.toString())
                }
            }, object : Action1<Throwable> {
                override fun call(throwable: Throwable) {
                    if (throwable is HttpException) {
                        try {
                            val errorJsonString = throwable.response().errorBody()!!.string()
                            val jsonObject = JSONObject(errorJsonString)
                            if (jsonObject.has("error")) {
                                val error = jsonObject.getString("error")
                                mView!!.showMessage(error)
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } else
                        mView?.let {
                            it.showMessage(throwable.message.toString())
                        }
                    ProgressUtil.dismiss()
                }
            })
    }

    /**
     * Fetches one group's details by id and gives the GroupDetailModel to the view; this is the
     * only method here whose progress text is a literal rather than a string resource.
     */
    override fun loadUpdatedData(activity: FragmentActivity, groupId: String) {
        ProgressUtil.show(activity, "Loading...")
        service.getGroupDetail(groupId)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Action1<GroupDetailModel> {
                override fun call(result: GroupDetailModel) {
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(result)
                    Log.d("TAG", result.toString())
                }
            }, object : Action1<Throwable> {
                override fun call(throwable: Throwable) {
                    if (throwable is HttpException) {
                        try {
                            val errorJsonString = throwable.response().errorBody()!!.string()
                            val jsonObject = JSONObject(errorJsonString)
                            if (jsonObject.has("error")) {
                                val error = jsonObject.getString("error")
                                mView!!.showMessage(error)
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } else
                        mView?.let {
                            it.showMessage(throwable.message.toString())
                        }
                    ProgressUtil.dismiss()
                }
            })
    }

}
