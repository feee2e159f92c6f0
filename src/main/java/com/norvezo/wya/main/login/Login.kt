/*
 * Pairs a view that is given a LoginModel or an error text with a presenter that signs in from a
 * LoginRequest and a host activity.
 */
package com.norvezo.wya.main.login

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.LoginModel
import com.norvezo.wya.model.LoginRequest

object Login {
    interface View : BaseMvpView {
        fun showUpdatedData(loginModal: LoginModel)
        fun error(message: String?)
    }

    interface Presenter : BaseMvpPresenter<View> {
        fun loadUpdatedData(activity: FragmentActivity, loginRequest: LoginRequest)
    }
}
