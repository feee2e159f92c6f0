/*
 * Declares the contract between the blocked-friends screen and its presenter: the view asks for
 * the blocked list or sends a block-state change, and the presenter answers through the matching
 * showUpdatedData overload or error.
 */
package com.norvezo.wya.main.user_profile

import android.support.v4.app.FragmentActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.BlockFriendModel
import com.norvezo.wya.model.BlockFriendRequest
import com.norvezo.wya.model.BlockedFriendListModel

object BlockedFriendList {
  interface Presenter : BaseMvpPresenter<View> {
    fun loadUpdatedData(activity: FragmentActivity)

    fun loadUpdatedData(activity: FragmentActivity, blockFriendRequest: BlockFriendRequest)
  }

  interface View : BaseMvpView {
    fun showUpdatedData(blockedFriendListModel: BlockedFriendListModel)

    fun showUpdatedData(blockFriendModel: BlockFriendModel)

    fun error(message: String?)
  }
}
