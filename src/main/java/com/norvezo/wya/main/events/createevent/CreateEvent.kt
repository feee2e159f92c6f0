/*
 * Defines the presenter and view pair for creating or editing an event: the presenter takes a
 * FragmentActivity and a CreateEventRequest, and the view gets back a CreateEventModel or an error
 * message.
 */
package com.norvezo.wya.main.events.createevent

import android.support.v4.app.FragmentActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.CreateEventModel
import com.norvezo.wya.model.CreateEventRequest

object CreateEvent {
    interface Presenter : BaseMvpPresenter<CreateEvent.View> {
        fun loadUpdatedData(activity: FragmentActivity, createEventRequest: CreateEventRequest)

        fun loadEditData(activity: FragmentActivity, createEventRequest: CreateEventRequest)
    }

    interface View : BaseMvpView {
        fun error(message: String?)
        /**
         * Both add and edit report success through this one callback.
         */
        fun showUpdatedData(createEventModel: CreateEventModel)
    }
}
