/*
 * Sends group-related requests to the backend and passes each outcome to the attached view. Each
 * loadUpdatedData overload is picked by its argument type: the bare one fetches a pre-signed URL
 * for a group picture, and the others create a group, edit it, or edit its members. Every call
 * runs its request through the inherited service off the main thread, handles the result on the
 * main thread, hides the progress indicator, and hands the model to the matching showUpdatedData
 * overload on the view. All four overloads handle failures the same way: an HTTP error whose JSON
 * body has "error" shows that text, and any other failure shows the exception's own text.
 */
package com.norvezo.wya.main.group.creategroup

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.AddGroupMembersModel
import com.norvezo.wya.model.AddGroupMembersRequest
import com.norvezo.wya.model.CreateGroupModel
import com.norvezo.wya.model.CreateGroupRequest
import com.norvezo.wya.model.EditGroupModel
import com.norvezo.wya.model.EditGroupRequest
import com.norvezo.wya.model.PreSignedURLModel
import com.norvezo.wya.utils.ProgressUtil

import org.json.JSONObject

import retrofit2.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class CreateGroupPresenter : BaseMvpPresenterImpl<CreateGroup.View>(),
    CreateGroup.Presenter {
    /**
     * Unlike the other overloads, this one does not call ProgressUtil.show, and its error handler
     * does not call dismiss; only the success path dismisses.
     */
    override fun loadUpdatedData(activity: FragmentActivity) {
        service.getGroupPicAWSPresingedURL()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Action1<PreSignedURLModel> {
                override fun call(result: PreSignedURLModel) {
                    ProgressUtil.dismiss()
                    // A result that arrives after the view has been detached is dropped.
                    mView?.showUpdatedData(result)
                }
            }, object : Action1<Throwable> {
                override fun call(throwable: Throwable) {
                    // Only Retrofit's HttpException carries a server response to inspect; any
                    // other throwable, such as an I/O failure, goes straight to the else branch.
                    if (throwable is HttpException) {
                        try {
                            // string() reads the error body once. A null body makes !! throw;
                            // that, like a body that is not JSON, lands in the catch below, where
                            // the stack trace is printed and the exception text is shown.
                            val errorJsonString = throwable.response().errorBody()!!.string()
                            val jsonObject = JSONObject(errorJsonString)
                            // Example: a body of {"error":"Name taken"} shows "Name taken"; a JSON
                            // body without that key, such as {"message":"x"}, takes the else
                            // branch and shows the exception text instead.
                            if (jsonObject.has("error")) {
                                val error = jsonObject.getString("error")
                                // If the view was detached, !! throws a NullPointerException here;
                                // it is caught below, where the null-safe call then shows nothing.
                                mView!!.showMessage(error)
                            } else {
                                mView!!.showMessage(throwable.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(throwable.toString())
                        }

                    } else {
                        mView?.showMessage(throwable.toString())
                    }
                }
            })
    }

    /**
     * Sends the member edit request; the view receives an AddGroupMembersModel, so the
     * showUpdatedData overload for that type runs.
     */
    override fun loadUpdatedData(activity: FragmentActivity, addGroupMembersRequest: AddGroupMembersRequest) {
        // The indicator, labelled with the editing string, stays up until one of the two callbacks
        // dismisses it.
        ProgressUtil.show(activity, activity.getString(R.string.editing))
        service.editGroupMembers(addGroupMembersRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Action1<AddGroupMembersModel> {
                override fun call(result: AddGroupMembersModel) {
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

                    } else {
                        throwable.message
                        mView!!.showMessage(throwable.toString())
                    }
                    // Runs after whichever branch handled the error, so the indicator shown at the
                    // start is hidden on every failure path that reaches this line.
                    ProgressUtil.dismiss()
                }
            })

    }

    /**
     * Creates a group with the same show, request and dismiss sequence as the member edit; success
     * yields a CreateGroupModel for the view, and the error handler is identical.
     */
    override fun loadUpdatedData(activity: FragmentActivity, createGroupRequest: CreateGroupRequest) {
        ProgressUtil.show(activity, activity.getString(R.string.creating))
        service.createGroup(createGroupRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Action1<CreateGroupModel> {
                override fun call(result: CreateGroupModel) {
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

                    } else {
                        throwable.message
                        mView!!.showMessage(throwable.toString())
                    }
                    ProgressUtil.dismiss()
                }
            })
    }

    /**
     * Edits the group's own details and uses the same editing label as the member edit; success
     * yields an EditGroupModel.
     */
    override fun loadUpdatedData(activity: FragmentActivity, editGroupRequest: EditGroupRequest) {
        ProgressUtil.show(activity, activity.getString(R.string.editing))
        service.editGroup(editGroupRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Action1<EditGroupModel> {
                override fun call(result: EditGroupModel) {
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

                    } else {
                        throwable.message
                        mView!!.showMessage(throwable.toString())
                    }
                    ProgressUtil.dismiss()
                }
            })
    }


}
