/*
 * Defines the contract between the connections view and its presenter. The presenter loads a page
 * of connections or sends a friend-request response. Results come back through showUpdatedData or
 * showUpdatedRespondData, and failures through error.
 */
package com.norvezo.wya.main.friends.connection

import android.support.v4.app.FragmentActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.ConnectionModel
import com.norvezo.wya.model.RespondFriendModel
import com.norvezo.wya.model.RespondFriendRequest

object Connection {
    interface View : BaseMvpView {
        fun error(message: String?)
        fun showUpdatedData(connectionModel: ConnectionModel)
        fun showUpdatedRespondData(respondFriendModel: RespondFriendModel)
    }


    interface Presenter : BaseMvpPresenter<View> {
        fun loadUpdatedData(activity: FragmentActivity, page: Int)
        fun loadUpdatedRespondData(activity: FragmentActivity, respondFriendRequest: RespondFriendRequest)
    }
}
