package com.norvezo.wya.main.user_profile

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.BlockFriendRequest
import com.norvezo.wya.utils.ProgressUtil

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Presenter for the blocked friend list. Each call shows a progress dialog, runs one service
 * request and hands the result or the error text to the attached view.
 */
class BlockedFriendListPresenter : BaseMvpPresenterImpl<BlockedFriendList.View>(), BlockedFriendList.Presenter {

    override fun loadUpdatedData(activity: FragmentActivity) {

        // The dialog is shown before subscribing and dismissed in both callbacks, so it closes
        // whether the request succeeds or fails.
        ProgressUtil.show(activity, activity.getString(R.string.loading))
        service.getBlockedUsers()
            .subscribeOn(Schedulers.newThread())//to tell presenter to start process an event on new thread
            .observeOn(AndroidSchedulers.mainThread())//to tell presenter to notify view on main thread (ui)
            .subscribe(
                { model ->
                    // function for onNext
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(model)
                    Log.d("TAG", model.toString())
                }, { e ->
                    // function for onError
                    ProgressUtil.dismiss()
                    if (mView != null) {
                        // e.message is nullable; toString() turns a null message into the text
                        // "null".
                        mView!!.showMessage(e.message.toString())
                    }
                }
            )
    }

    /**
     * Blocks a friend and passes the service reply to the view, the same way the list load does.
     */
    override fun loadUpdatedData(activity: FragmentActivity, blockFriendRequest: BlockFriendRequest) {

        ProgressUtil.show(activity, activity.getString(R.string.updating))
        service.blockFriend(blockFriendRequest)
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
