/*
 * Declares the MVP contract for the forgot-password screen. The presenter sends a request built by
 * the fragment, and the view receives the resulting ForgotPasswordModel.
 */
package com.norvezo.wya.main.forgot_password

import android.support.v4.app.FragmentActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.ForgotPasswordModel
import com.norvezo.wya.model.ForgotPasswordRequest

object ForgotPassword {
    interface View : BaseMvpView {
        fun showUpdatedData(forgotPasswordModel: ForgotPasswordModel)
        fun error(message: String?)

    }


    interface Presenter : BaseMvpPresenter<View> {
        fun loadUpdatedData(activity: FragmentActivity, forgotPasswordRequest: ForgotPasswordRequest)

    }
}
