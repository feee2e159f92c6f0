/*
 * Feeds a mutable list of events to a RecyclerView. Each row inflates item_event_list and is bound
 * by position through an EventsViewHolder, which also receives the click callback. addItems grows
 * the same list in place, so later counts and binds see the appended events.
 */
package com.norvezo.wya.main.events

import android.support.v7.view.ActionMode
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.norvezo.wya.R
import com.norvezo.wya.model.EventListModel

/**
 * The list type allows null, but every method dereferences it with !!, so callers must pass a
 * non-null list.
 */
class EventListAdapter(private val mEventList: ArrayList<EventListModel.Event>?,
                       private var onEventClick: OnEventClick) : RecyclerView.Adapter<EventsViewHolder>() {


    /**
     * Appends a copy of items without notifying the adapter, so the caller must notify it
     * afterwards for new rows to show. A null argument throws.
     */
    fun addItems(items: ArrayList<EventListModel.Event>?) {
        mEventList!!.addAll(ArrayList(items!!))
    }

    override fun getItemCount(): Int {
        return mEventList!!.size
    }

    override fun onBindViewHolder(eventsViewHolder: EventsViewHolder, pos: Int) {
        eventsViewHolder.bind(mEventList!![pos])

    }

    /**
     * The second argument is the view type, not a position; every row uses the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, pos: Int): EventsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_event_list, parent, false)

        return EventsViewHolder(view, onEventClick)
    }

    /**
     * Passed to each view holder, which reports single taps, deletion of a list of events, and
     * long presses that carry an action-mode callback.
     */
    interface OnEventClick {
        fun onClick(eventModel: EventListModel.Event)
        fun onDelete(eventModel: ArrayList<EventListModel.Event>)
        fun onLongClick(actionModeCallbacks: ActionMode.Callback)
    }
}
