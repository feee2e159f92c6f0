/*
 * Defines the contract between the event list view and its presenter. The presenter overloads
 * loadUpdatedData by request type: a plain list request, a calendar list request or a delete
 * request, each paired with the calling activity. The view gets back either an EventListModel or a
 * DeleteEventModel through its two showUpdatedData overloads, or a message through error.
 */
package com.norvezo.wya.main.events

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.DeleteEventModel
import com.norvezo.wya.model.DeleteEventRequest
import com.norvezo.wya.model.EventListCalendarRequest
import com.norvezo.wya.model.EventListModel
import com.norvezo.wya.model.EventListRequest

object EventList {

    interface Presenter : BaseMvpPresenter<View> {
        fun loadUpdatedData(activity: FragmentActivity, eventListRequest: EventListRequest)
        fun loadUpdatedData(activity: FragmentActivity, eventListCalendarRequest: EventListCalendarRequest)
        fun loadUpdatedData(activity: FragmentActivity, deleteEventRequest: DeleteEventRequest)

    }

    interface View : BaseMvpView {
        /**
         * The message is nullable, so implementations must handle a failure that comes without
         * text.
         */
        fun error(message: String?)
        fun showUpdatedData(eventListModel: EventListModel)
        fun showUpdatedData(deleteEventModel: DeleteEventModel)
    }
}
