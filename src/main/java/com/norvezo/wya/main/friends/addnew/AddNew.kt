/*
 * Declares the view and presenter contract for adding a new friend: loadUpdatedData takes an
 * activity and a request, and the view receives either the AddNewFriendModel result or an error
 * message.
 */
package com.norvezo.wya.main.friends.addnew

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.AddNewFriendModel
import com.norvezo.wya.model.AddNewFriendRequest

object AddNew {

    interface View : BaseMvpView {
        fun showUpdatedData(addNewModel: AddNewFriendModel)
        fun error(message: String?)
    }

    interface Presenter : BaseMvpPresenter<View> {
        fun loadUpdatedData(activity: FragmentActivity, addNewRequest: AddNewFriendRequest)

    }
}
