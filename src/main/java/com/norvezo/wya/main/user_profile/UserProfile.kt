/*
 * Defines the contract between the user profile screen and its presenter. Each Presenter method
 * takes the hosting FragmentActivity and a request or id, and starts one action: block, unfriend,
 * load profile, or add to, delete from or leave a family. The View receives each response through
 * a callback whose parameter type matches that response model, so the overloads are chosen by
 * argument type.
 */
package com.norvezo.wya.main.user_profile

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.AddToFamilyModel
import com.norvezo.wya.model.BlockFriendModel
import com.norvezo.wya.model.BlockFriendRequest
import com.norvezo.wya.model.GetProfileModel
import com.norvezo.wya.model.LeftFromFamilyRequest
import com.norvezo.wya.model.ResAddToFamily
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.UnFriendModel
import com.norvezo.wya.model.UnFriendRequest

object UserProfile {
    /**
     * The two loadUpdatedData overloads differ only in request type, so passing a
     * BlockFriendRequest or an UnFriendRequest selects the action.
     */
    interface Presenter : BaseMvpPresenter<View> {
        fun loadUpdatedData(activity: FragmentActivity, blockFriendRequest: BlockFriendRequest)
        fun loadUpdatedData(activity: FragmentActivity, unFriendRequest: UnFriendRequest)
        fun loadProfileData(activity: FragmentActivity, _id:String)
        fun AddUserToFamily(activity: FragmentActivity, addToFamilyModel: AddToFamilyModel)
        /**
         * Deleting reuses AddToFamilyModel as its request, the same type used for adding.
         */
        fun DeleteFromFamily(activity: FragmentActivity, deleteFromFamily: AddToFamilyModel)
        fun leftFromFamily(activity: FragmentActivity, leftFromFamilyRequest: LeftFromFamilyRequest)
    }

    /**
     * The three showUpdatedData overloads are picked at compile time from the model type the
     * caller passes.
     */
    interface View : BaseMvpView {
        fun showUpdatedData(blockFriendModel: BlockFriendModel)
        fun showUpdatedData(unFriendModel: UnFriendModel)
        fun error(message: String?)
        fun showUpdatedData(getProfileModel: GetProfileModel)
        fun familyAdded(resAddToFamily: ResAddToFamily)
        fun familyRemoved(resAddToFamily: ResAddToFamily)
        fun familyLeft(resOnlyMessage: ResOnlyMessage)
    }
}
