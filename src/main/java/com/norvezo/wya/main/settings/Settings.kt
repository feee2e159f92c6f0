/*
 * Declares the settings-screen MVP contract: the view receives profile, pre-signed URL,
 * profile-update and notification-toggle results through showUpdatedData overloads, and failures
 * through error.
 */
package com.norvezo.wya.main.settings

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.GetProfileModel
import com.norvezo.wya.model.OnOffNotificationModel
import com.norvezo.wya.model.OnOffNotificationRequest
import com.norvezo.wya.model.PreSignedURLModel
import com.norvezo.wya.model.UpdateProfileModel
import com.norvezo.wya.model.UpdateProfileRequest

object Settings {

    interface View : BaseMvpView {
        fun showUpdatedData(getProfileModel: GetProfileModel)
        fun showUpdatedData(preSignedURLModel: PreSignedURLModel)
        fun showUpdatedData(updateProfileModel: UpdateProfileModel)
        fun showUpdatedData(onOffNotificationModel: OnOffNotificationModel)
        fun error(message: String?)
    }

    interface Presenter : BaseMvpPresenter<View> {
        fun loadProfileData(activity: FragmentActivity)
        /**
         * The three loadUpdatedData overloads differ only in their extra parameter: none, a
         * notification request, or a profile update request.
         */
        fun loadUpdatedData(activity: FragmentActivity)
        fun loadUpdatedData(activity: FragmentActivity, onOffNotificationRequest: OnOffNotificationRequest)
        fun loadUpdatedData(activity: FragmentActivity, updateProfileRequest: UpdateProfileRequest)
    }

}
