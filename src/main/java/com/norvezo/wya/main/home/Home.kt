/*
 * Sets out the home screen's MVP contract. The view receives invite lists, send-invite results,
 * invite locations and errors. The presenter loads invites, sends an invite request or loads
 * locations, and each of these takes the hosting FragmentActivity.
 */
package com.norvezo.wya.main.home

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.InviteLocationResponse
import com.norvezo.wya.model.InvitesModel
import com.norvezo.wya.model.SendInviteModel
import com.norvezo.wya.model.SendInviteRequest

object Home {
    interface View: BaseMvpView {
        fun showUpdatedData(invitesModel: InvitesModel)
        fun showUpdatedData(sendInviteModel: SendInviteModel)
        fun error(message: String?)
        fun showLocationData(inviteLocationResponse: InviteLocationResponse)
    }

    interface Presenter: BaseMvpPresenter<View> {
        fun loadUpdatedData(activity: FragmentActivity, isSilentUpdate: Boolean)
        fun loadUpdatedData(activity: FragmentActivity, sendInviteRequest: SendInviteRequest)
        fun loadLocationData(activity: FragmentActivity, isSilentUpdate: Boolean)
    }
}
