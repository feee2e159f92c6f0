/*
 * Sends the add-friend request through the service while a progress dialog is shown. The work runs
 * on a new thread and results arrive on the main thread. Both outcomes dismiss the progress
 * dialog. Success passes the model to the view, and failure passes the exception text.
 */
package com.norvezo.wya.main.friends.addnew

import android.support.v4.app.FragmentActivity
import android.util.Log

import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.AddNewFriendRequest
import com.norvezo.wya.utils.ProgressUtil

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class AddNewPresenter : BaseMvpPresenterImpl<AddNew.View>(), AddNew.Presenter {

    override fun loadUpdatedData(activity: FragmentActivity, addNewRequest: AddNewFriendRequest) {
        ProgressUtil.show(activity, "Loading...")
        service.addFriendWithEmailOrPhone(addNewRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ addNewModel ->
                    ProgressUtil.dismiss()
                    // mView may be null once the view has detached, and then the result is
                    // skipped.
                    mView?.showUpdatedData(addNewModel)
                    Log.d("TAG", addNewModel.toString())
                }) { e ->
                    ProgressUtil.dismiss()
                    if (mView != null) {
                        // A throwable with no message shows the text "null".
                        mView!!.showMessage(e.message.toString())
                    }
                }
    }
}
