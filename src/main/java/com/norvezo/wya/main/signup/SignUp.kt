/*
 * Declares the sign-up contract. The presenter either requests data with no arguments or submits a
 * SignUpRequest, and the view receives a PreSignedURLModel or a SignUpModel through two
 * showUpdatedData overloads.
 */
package com.norvezo.wya.main.signup

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.PreSignedURLModel
import com.norvezo.wya.model.SignUpModel
import com.norvezo.wya.model.SignUpRequest

object SignUp {

    interface View : BaseMvpView {
        fun showUpdatedData(preSignedURLModel: PreSignedURLModel)
        fun showUpdatedData(signUpModel: SignUpModel)
        fun error(message: String?)
    }

    interface Presenter : BaseMvpPresenter<SignUp.View> {
        fun loadUpdatedData(activity: FragmentActivity)

        fun loadUpdatedData(activity: FragmentActivity, signUpRequest: SignUpRequest)
    }
}
