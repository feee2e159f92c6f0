/*
 * Fetches pages of events, calendar-range events and event deletions through the service returned
 * by getService(), showing a progress dialog for each call and handing results or error text to
 * the attached view. Each of the three loadUpdatedData overloads, selected by request type, shows
 * the dialog, subscribes on a new thread and observes on the Android main thread, so the view
 * callbacks run on the UI thread. On success the dialog is dismissed before showUpdatedData is
 * called. On failure, an HTTP error body's "error" field becomes the message when present, with
 * the throwable's text used otherwise, and the dialog is dismissed at the end. mView is inherited
 * from the base presenter and may be null when no view is attached.
 */
package com.norvezo.wya.main.events

import android.support.v4.app.FragmentActivity
import android.util.Log
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.model.DeleteEventModel
import com.norvezo.wya.model.DeleteEventRequest
import com.norvezo.wya.model.EventListCalendarRequest
import com.norvezo.wya.model.EventListModel
import com.norvezo.wya.model.EventListRequest
import com.norvezo.wya.utils.ProgressUtil
import org.json.JSONObject
import retrofit2.HttpException
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class EventListPresenter : BaseMvpPresenterImpl<EventList.View>(), EventList.Presenter {

    /**
     * Requests one page of the event list using the request's page and limit, logging the request
     * at info level before the call.
     */
    override fun loadUpdatedData(activity: FragmentActivity, eventListRequest: EventListRequest) {
        ProgressUtil.show(activity, "Loading...")
        Log.i("eventListRequest:", eventListRequest.toString())
        getService().getEventList(eventListRequest.page, eventListRequest.limit)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<EventListModel> { model ->
                    ProgressUtil.dismiss()
                    // Dismissal comes first, so the dialog is closed even when no view is attached
                    // and the call below throws.
                    mView?.showUpdatedData(model) ?: throw NullPointerException()
                }, Action1<Throwable> { t ->
                    if (t is HttpException) {
                        // For an HTTP failure the error body is read as a string and parsed as
                        // JSON; for example a body {"error":"Not found"} shows "Not found", while
                        // a body without an "error" key shows the exception's toString().
                        try {
                            val response = t.response()
                            // A missing error body throws here, which sends control to the catch
                            // block rather than out of the subscriber.
                            val errorStr = response.errorBody()?.string() ?: throw NullPointerException()
                            val errorObj = JSONObject(errorStr)
                            if (errorObj.has("error")) {
                                val strError = errorObj.getString("error")
                                // The NullPointerException thrown when no view is attached is
                                // caught by the catch below, so it ends in a printed stack trace.
                                mView?.showMessage(strError) ?: throw NullPointerException()
                            } else {
                                mView?.showMessage(t.toString()) ?: throw NullPointerException()
                            }
                        } catch (e: Exception) {
                            // Failures while parsing the error are logged and reported to the
                            // view, and control still reaches the dismiss below.
                            e.printStackTrace()
                            mView?.showMessage(t.message.toString())
                        }

                    } else {
                        // Non-HTTP failures, such as connection errors, show the throwable's
                        // message; the text "null" is shown when that message is null, because
                        // toString is called on a nullable value.
                        if (mView != null) {
                            mView!!.showMessage(t.message.toString())
                        }
                    }
                    // Every error branch reaches this line, including the one through the catch,
                    // so the dialog opened at the start is closed whichever message was shown.
                    ProgressUtil.dismiss()
                })
    }

    /**
     * Same flow as the paged overload, but the query uses the calendar request's from date, to
     * date and page, with no limit sent.
     */
    override fun loadUpdatedData(activity: FragmentActivity, eventListCalendarRequest: EventListCalendarRequest) {
        ProgressUtil.show(activity, "Loading...")
        Log.i("listCalendarRequest:", eventListCalendarRequest.toString())
        getService().getEventListCalendar(eventListCalendarRequest.fromdate, eventListCalendarRequest.todate, eventListCalendarRequest.page)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<EventListModel> { model ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(model) ?: throw NullPointerException()
                }, Action1<Throwable> { t ->
                    if (t is HttpException) {
                        try {
                            val response = t.response()
                            val errorStr = response.errorBody()?.string() ?: throw NullPointerException()
                            val errorObj = JSONObject(errorStr)
                            if (errorObj.has("error")) {
                                val strError = errorObj.getString("error")
                                mView?.showMessage(strError) ?: throw NullPointerException()
                            } else {
                                mView?.showMessage(t.toString()) ?: throw NullPointerException()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(t.message.toString())
                        }

                    } else {
                        if (mView != null) {
                            mView!!.showMessage(t.message.toString())
                        }
                    }
                    ProgressUtil.dismiss()
                })
    }

    /**
     * Sends the whole delete request to the service and shows the localized deleting text in the
     * dialog; the DeleteEventModel result reaches the view through showUpdatedData.
     */
    override fun loadUpdatedData(activity: FragmentActivity, deleteEventRequest: DeleteEventRequest) {
        ProgressUtil.show(activity, activity.resources.getString(R.string.deleting))
        getService().deleteEvent(deleteEventRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<DeleteEventModel> { model ->
                    ProgressUtil.dismiss()
                    mView?.showUpdatedData(model) ?: throw NullPointerException()
                }, Action1<Throwable> { t ->
                    if (t is HttpException) {
                        // Error handling matches the other overloads: the JSON "error" field when
                        // present, otherwise the exception text.
                        try {
                            val response = t.response()
                            val errorStr = response.errorBody()?.string() ?: throw NullPointerException()
                            val errorObj = JSONObject(errorStr)
                            if (errorObj.has("error")) {
                                val strError = errorObj.getString("error")
                                mView?.showMessage(strError) ?: throw NullPointerException()
                            } else {
                                mView?.showMessage(t.toString()) ?: throw NullPointerException()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mView?.showMessage(t.message.toString())
                        }

                    } else {
                        if (mView != null) {
                            mView!!.showMessage(t.message.toString())
                        }
                    }
                    ProgressUtil.dismiss()
                })
    }

}
