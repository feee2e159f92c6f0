/*
 * Defines the contract for viewing one event: the presenter loads it by id, and the view receives
 * a ViewEventModel or an error.
 */
package com.norvezo.wya.main.events.viewevents

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.ViewEventModel

object ViewEvent {

    interface View : BaseMvpView {

        fun showUpdatedData(viewEventModel: ViewEventModel)

        fun error(message: String?)

    }

    interface Presenter : BaseMvpPresenter<View> {

        fun loadUpdatedData(activity: FragmentActivity, eventId: String)

    }

}
