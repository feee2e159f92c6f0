/*
 * Declares the MVP contract for the invite screen. The presenter offers three loadUpdatedData
 * overloads that each take a FragmentActivity. The view receives invites, sent-invite and ads
 * models through showUpdatedData overloads, plus error messages.
 */
package com.norvezo.wya.main.invite

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.AdsModel
import com.norvezo.wya.model.InvitesModel
import com.norvezo.wya.model.SendInviteModel
import com.norvezo.wya.model.SendInviteRequest

object Invite {

    interface View : BaseMvpView {
        fun showUpdatedData(invitesModel: InvitesModel)

        fun showUpdatedData(sendInviteModel: SendInviteModel)

        fun showUpdatedData(adsModel: AdsModel)

        fun error(message: String?)
    }

    interface Presenter : BaseMvpPresenter<View> {

        fun loadUpdatedData(activity: FragmentActivity, isSilentUpdate: Boolean)

        fun loadUpdatedData(activity: FragmentActivity, sendInviteRequest: SendInviteRequest)

        fun loadUpdatedData(activity: FragmentActivity)

    }

}
