/*
 * Defines the contract between the group details view and its presenter: the presenter loads a
 * group by id, leaves a group or deletes one, and the view has one showUpdatedData overload for
 * each resulting model.
 */
package com.norvezo.wya.main.group.groupdetails

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.DeleteGroupModel
import com.norvezo.wya.model.DeleteGroupRequest
import com.norvezo.wya.model.GroupDetailModel
import com.norvezo.wya.model.LeaveGroupModel
import com.norvezo.wya.model.LeaveGroupRequest

object GroupDetails {
    interface View : BaseMvpView {
        fun showUpdatedData(groupDetailModel: GroupDetailModel)
        fun showUpdatedData(leaveGroupModel: LeaveGroupModel)
        fun showUpdatedData(deleteGroupModel: DeleteGroupModel)
        fun error(message: String?)
    }

    /**
     * Each method takes the activity so that an implementation can show a progress indicator over
     * it while the request runs.
     */
    interface Presenter : BaseMvpPresenter<View> {
        fun loadUpdatedData(activity: FragmentActivity, groupId: String)
        fun leaveGroup(activity: FragmentActivity, leaveGroupRequest: LeaveGroupRequest)
        fun deleteGroup(activity: FragmentActivity, deleteGroupRequest: DeleteGroupRequest)
    }
}
