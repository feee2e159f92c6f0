/*
 * Defines the presenter and view pair for event invitations: the presenter loads one page of
 * invitations using page and limit, and sends a reply through a RespondEventRequest. The view
 * receives each result through its own callback, or an error message.
 */
package com.norvezo.wya.main.events.eventinvitation

import android.support.v4.app.FragmentActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.EventInvitationModel
import com.norvezo.wya.model.RespondEventModel
import com.norvezo.wya.model.RespondEventRequest

object EventInvitation {
    interface Presenter : BaseMvpPresenter<EventInvitation.View> {
        fun loadUpdatedData(activity: FragmentActivity, page: Int, limit: Int)
        fun loadUpdatedRespondData(activity: FragmentActivity, respondEventRequest: RespondEventRequest)
    }

    interface View : BaseMvpView {
        fun error(message: String?)
        fun showUpdatedData(eventInvitationModel: EventInvitationModel)
        fun showUpdatedRespondData(respondEventModel: RespondEventModel)
    }
}
