/*
 * Carries out the user profile actions for the attached view. Every method follows the same steps:
 * it shows a ProgressUtil dialog with a matching string, subscribes to the service call on a new
 * thread, and handles the result on the Android main thread. On success the response goes to the
 * matching View callback; on error the throwable's message goes to showMessage. Both paths dismiss
 * the dialog first, so it closes even when no view is attached.
 */
package com.norvezo.wya.main.user_profile

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.AddToFamilyModel
import com.norvezo.wya.model.BlockFriendRequest
import com.norvezo.wya.model.LeftFromFamilyRequest
import com.norvezo.wya.model.UnFriendRequest
import com.norvezo.wya.utils.ProgressUtil

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class UserProfilePresenter : BaseMvpPresenterImpl<UserProfile.View>(), UserProfile.Presenter {

    /**
     * Blocks a friend. The model from blockFriend is sent to whichever showUpdatedData overload
     * matches its type.
     */
    override fun loadUpdatedData(activity: FragmentActivity, blockFriendRequest: BlockFriendRequest) {

        ProgressUtil.show(activity, activity.getString(R.string.updating))
        service.blockFriend(blockFriendRequest)
            .subscribeOn(Schedulers.newThread())//to tell presenter to start process an event on new thread
            .observeOn(AndroidSchedulers.mainThread())//to tell presenter to notify view on main thread (ui)
            .subscribe(
                { model -> //function for onNext
                    ProgressUtil.dismiss()
                    // When the view is detached, mView is null and the result is only logged.
                    mView?.showUpdatedData(model)
                    Log.d("TAG", model.toString())
                }, { e -> // function for onError
                    ProgressUtil.dismiss()
                    if (mView != null) {
                        // A throwable with no message still shows text, because null.toString()
                        // gives the string "null".
                        mView!!.showMessage(e.message.toString())
                    }
                }
            )
    }

    /**
     * Loads a profile for the given _id, which is passed to getProfile unchanged, and shows the
     * "loading" text instead of "updating".
     */
    override fun loadProfileData(activity: FragmentActivity, _id: String) {
        ProgressUtil.show(activity, activity.getString(R.string.loading))
        service.getProfile(_id)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { model->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(model)
                    Log.d("TAG",model.toString())
                }, { e->
                    ProgressUtil.dismiss()
                    // Without braces, only the showMessage call depends on this check.
                    if (mView!=null)
                        mView!!.showMessage(e.message.toString())
                }
            )
    }

    /**
     * Sends the add request, then hands the ResAddToFamily response to familyAdded.
     */
    override fun AddUserToFamily(activity: FragmentActivity, addToFamilyModel: AddToFamilyModel) {
        ProgressUtil.show(activity, activity.getString(R.string.adding))
        service.addToFamily(addToFamilyModel)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ family->
                ProgressUtil.dismiss()
                mView?.familyAdded(family)
                Log.d("TAG",family.toString())
            },{e->
                ProgressUtil.dismiss()
                if (mView!=null) {
                    mView!!.showMessage(e.message.toString())
                }
            })
    }
    /**
     * Sends the same AddToFamilyModel type to removeFromFamily, then reports the response through
     * familyRemoved.
     */
    override fun DeleteFromFamily(activity: FragmentActivity, deleteFromFamily: AddToFamilyModel) {
        ProgressUtil.show(activity, activity.getString(R.string.deleting))
        service.removeFromFamily(deleteFromFamily)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ family->
                ProgressUtil.dismiss()
                mView?.familyRemoved(family)
                Log.d("TAG",family.toString())
            },{e->
                ProgressUtil.dismiss()
                if (mView!=null) {
                    mView!!.showMessage(e.message.toString())
                }
            })
    }
    /**
     * Leaves a family. The response has only a message, which is passed to familyLeft.
     */
    override fun leftFromFamily(activity: FragmentActivity, leftFromFamilyRequest: LeftFromFamilyRequest) {
        ProgressUtil.show(activity, activity.getString(R.string.removing))
        service.leftFromFamily(leftFromFamilyRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ family->
                ProgressUtil.dismiss()
                mView?.familyLeft(family)
                Log.d("TAG",family.toString())
            },{e->
                ProgressUtil.dismiss()
                if (mView!=null) {
                    mView!!.showMessage(e.message.toString())
                }
            })
    }
    /**
     * Unfriends a user. Because the request is an UnFriendRequest, this overload runs instead of
     * the block one, and the result reaches the showUpdatedData overload for its model type.
     */
    override fun loadUpdatedData(activity: FragmentActivity, unFriendRequest: UnFriendRequest) {

        ProgressUtil.show(activity, activity.getString(R.string.updating))
        service.unFriend(unFriendRequest)
            .subscribeOn(Schedulers.newThread())//to tell presenter to start process an event on new thread
            .observeOn(AndroidSchedulers.mainThread())//to tell presenter to notify view on main thread (ui)
            .subscribe(
                { model -> //function for onNext
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(model)
                    Log.d("TAG", model.toString())
                }, { e -> // function for onError
                    ProgressUtil.dismiss()
                    if (mView != null) {
                        mView!!.showMessage(e.message.toString())
                    }
                }
            )
    }
}
