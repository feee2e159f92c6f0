/*
 * Declares the change-password MVP contract: the presenter takes a FragmentActivity and a
 * ChangePasswordRequest, and reports back through the view's showUpdatedData on success or through
 * error with a possibly null message.
 */
package com.norvezo.wya.main.settings

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.ChangePasswordModel
import com.norvezo.wya.model.ChangePasswordRequest

object ChangePassword {

    interface View : BaseMvpView {
        fun showUpdatedData(changePasswordModel: ChangePasswordModel)
        fun error(message: String?)
    }

    interface Presenter : BaseMvpPresenter<View> {
        fun loadUpdatedData(activity: FragmentActivity, changePasswordRequest: ChangePasswordRequest)
    }

}
