/*
 * Declares the contract between the friends screen and its presenter: the presenter loads pages of
 * friends or groups by query and page number, and the view receives the results or an error.
 */
package com.norvezo.wya.main.friends

import android.support.v4.app.FragmentActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.FriendListModel
import com.norvezo.wya.model.GroupListModel

object FriendLists {
    interface View: BaseMvpView{
        fun showUpdatedData(friendListModel: FriendListModel)
        fun showUpdatedData(groupListModel: GroupListModel)
        fun error(message: String?)
       
    }
    
    interface Presenter: BaseMvpPresenter<View> {
        fun loadUpdatedData(
            activity: FragmentActivity, q: String, page: Int
        )
        fun loadUpdatedGroups(
            activity: FragmentActivity, q: String, page: Int
        )

        
    }
}
