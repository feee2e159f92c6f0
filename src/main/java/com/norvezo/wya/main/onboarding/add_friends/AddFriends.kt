/*
 * Declares the contract for the add-friends screen. The presenter can add friends, fetch users, or
 * run a paged search, each tied to a FragmentActivity. The view receives an AddFriendsModel or
 * GetUsersModel through overloaded showUpdatedData, or an error message.
 */
package com.norvezo.wya.main.onboarding.add_friends

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.AddFriendsModel
import com.norvezo.wya.model.AddFriendsRequest
import com.norvezo.wya.model.GetUsersModel
import com.norvezo.wya.model.GetUsersRequest

object AddFriends {

    interface View: BaseMvpView {
        fun showUpdatedData(addFriendsModel: AddFriendsModel)
        fun error(message: String?)
        fun showUpdatedData(getUsersModel: GetUsersModel)
    }

    interface Presenter: BaseMvpPresenter<View> {
        fun loadUpdatedDataAddFriends(activity: FragmentActivity, addFriendsRequest: AddFriendsRequest)
        fun loadUpdatedDataGetUsers(activity: FragmentActivity, getUsersRequest: GetUsersRequest)
        /**
         * Both the query and the page number are passed as strings.
         */
        fun loadSearchData(activity: FragmentActivity, q: String, page: String)
    }
}
