/*
 * Contract for the notifications screen: the presenter either fetches a page of notifications or
 * sends a delete request, and the view receives the matching model type through the overloaded
 * showUpdatedData.
 */
package com.norvezo.wya.main.notifications

import android.support.v4.app.FragmentActivity

import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.model.DeleteNotificationModel
import com.norvezo.wya.model.DeleteNotificationRequest
import com.norvezo.wya.model.NotificationModel

object Notification {
    interface View : BaseMvpView {
        fun showUpdatedData(notificationModel: NotificationModel)
        fun showUpdatedData(deleteNotificationModel: DeleteNotificationModel)

        fun error(message: String?)
    }

    interface Presenter : BaseMvpPresenter<View> {
        /**
         * The page is passed as a String.
         */
        fun loadUpdatedData(activity: FragmentActivity, page: String)
        fun loadUpdatedData(activity: FragmentActivity, deleteNotificationRequest: DeleteNotificationRequest)

    }
}
