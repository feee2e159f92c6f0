/*
 * Declares the contract for phone-code verification: the presenter loads results and returns them
 * through the view's overloaded callbacks.
 */
package com.norvezo.wya.main.verify

import android.support.v4.app.FragmentActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.ResendCodeModel
import com.norvezo.wya.model.VerifyModel
import com.norvezo.wya.model.VerifyRequest

object Verify {
    interface View: BaseMvpView {
        fun error(message: String?)
        fun showUpdatedData(verify: VerifyModel)
        fun showUpdatedData(resendCodeModel: ResendCodeModel)
    }

    interface Presenter : BaseMvpPresenter<View> {
        fun loadUpdatedData(activity: FragmentActivity)
        /**
         * The fragment calls this overload from its verify button and the one-argument overload
         * from its resend link.
         */
        fun loadUpdatedData(activity: FragmentActivity, verifyRequest: VerifyRequest)
    }
}
