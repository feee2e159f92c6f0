/*
 * Defines the presenter and view contract for creating and changing a group. The four presenter
 * loadUpdatedData overloads differ only by their request argument: none, create, add members or
 * edit. The view receives results through showUpdatedData overloads that are chosen by the static
 * type of the result model. Failures go to error, whose message may be null.
 */
package com.norvezo.wya.main.group.creategroup

import android.support.v4.app.FragmentActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.AddGroupMembersModel
import com.norvezo.wya.model.AddGroupMembersRequest
import com.norvezo.wya.model.CreateGroupModel
import com.norvezo.wya.model.CreateGroupRequest
import com.norvezo.wya.model.EditGroupModel
import com.norvezo.wya.model.EditGroupRequest
import com.norvezo.wya.model.PreSignedURLModel

object CreateGroup {
    interface Presenter : BaseMvpPresenter<View> {
        fun loadUpdatedData(activity: FragmentActivity)

        fun loadUpdatedData(activity: FragmentActivity, createGroupRequest: CreateGroupRequest)

        fun loadUpdatedData(activity: FragmentActivity, addGroupMembersRequest: AddGroupMembersRequest)

        fun loadUpdatedData(activity: FragmentActivity, editGroupRequest: EditGroupRequest)
    }

    interface View : BaseMvpView {
        fun showUpdatedData(createGroupModel: CreateGroupModel)

        fun showUpdatedData(preSignedURLModel: PreSignedURLModel)

        fun showUpdatedData(addGroupMembersModel: AddGroupMembersModel)

        fun showUpdatedData(editGroupModel: EditGroupModel)

        fun error(message: String?)
    }
}
