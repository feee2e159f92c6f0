/*
 * Groups the chat screen's MVP contract. Presenter loaders take a FragmentActivity plus optional
 * arguments. The view receives each result through the showUpdatedData overload matching its model
 * type, or through error.
 */
package com.norvezo.wya.main.chat

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.GetUserStatusModel
import com.norvezo.wya.model.GroupDetailModel
import com.norvezo.wya.model.QuickBloxDetailModel
import com.norvezo.wya.model.UpdateDialogIdModel
import com.norvezo.wya.model.UpdateDialogIdRequest

object Chat {

    interface Presenter : BaseMvpPresenter<Chat.View> {
        /**
         * The three loadUpdatedData overloads differ only in their extra argument: none, an
         * UpdateDialogIdRequest, or a group id String.
         */
        fun loadUpdatedData(activity: FragmentActivity)
        fun loadUpdatedData(activity : FragmentActivity,updateDialogIdRequest : UpdateDialogIdRequest)
        fun loadUpdatedData(activity : FragmentActivity,groupId : String)
        fun loadUserStatus(activity: FragmentActivity, qbId: String)
    }

    interface View : BaseMvpView {
        fun error(message : String?)
        fun showUpdatedData(updateDialogIdModel: UpdateDialogIdModel)
        fun showUpdatedData(groupDetailModel : GroupDetailModel)
        fun showUpdatedData(quickBloxDetailModel: QuickBloxDetailModel)
        fun showUpdatedData(getUserStatusModel: GetUserStatusModel)
    }
}
