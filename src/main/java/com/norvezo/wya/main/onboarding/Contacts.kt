/*
 * Declares the view and presenter contracts for an onboarding screen. The presenter's overloaded
 * loaders each take a FragmentActivity and a request. The view gets back the matching result model
 * through an overloaded showUpdatedData, or a failure message through error.
 */
package com.norvezo.wya.main.onboarding

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.ContactsModel
import com.norvezo.wya.model.ContactsRequest
import com.norvezo.wya.model.OnboardingModel
import com.norvezo.wya.model.OnboardingRequest

object Contacts {

    interface View: BaseMvpView {
        fun showUpdatedData(contactsModel: ContactsModel)
        fun showUpdatedData(onboardingModel: OnboardingModel)
        fun error(message: String?)
    }

    interface Presenter: BaseMvpPresenter<View> {
        /**
         * The two loadUpdatedData overloads share a name and arity, so Kotlin picks one by the
         * static type of the request argument.
         */
        fun loadUpdatedData(activity: FragmentActivity, contactsRequest: ContactsRequest)
        fun loadUpdatedData(activity: FragmentActivity, onboardingRequest: OnboardingRequest)
    }
}
