/*
 * Contract for the group list screen: the presenter loads a GroupListModel for an activity, and
 * the view shows it or an error.
 */
package com.norvezo.wya.main.group

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.GroupListModel

object Group{
    interface View : BaseMvpView {
        fun showUpdatedData(groupListModel: GroupListModel)
        fun error(message: String?)
    }

    interface Presenter : BaseMvpPresenter<View> {
        fun loadUpdatedData(activity: FragmentActivity)
    }
}
