/*
 * Declares the MVP contract for the family-mode screen. The view receives the fetched or updated
 * mode, and the presenter takes the host activity so it can show progress while it loads or
 * updates.
 */
package com.norvezo.wya.main.family

import android.support.v4.app.FragmentActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.GetFamilyModeResponse
import com.norvezo.wya.model.UpdateFamilyModeRequest

object Family {

    interface View : BaseMvpView {

        fun showGetFamilyMode(getFamilyModeResponse: GetFamilyModeResponse)

        fun updateFamilyMode(updateFamilyModeResponse: GetFamilyModeResponse)

        fun error(message: String?)

    }

    interface Presenter : BaseMvpPresenter<View> {

        fun loadGetFamilyMode(activity: FragmentActivity)

        fun updateFamilyMode(activity: FragmentActivity, updateFamilyModeRequest: UpdateFamilyModeRequest)

    }

}
