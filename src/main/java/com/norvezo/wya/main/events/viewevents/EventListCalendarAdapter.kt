/*
 * Displays a list of events as rows holding a title and a date or date range, and passes the
 * tapped event to an OnEventClick callback. The list is declared nullable, but every member
 * dereferences it with !!, so it must be non-null whenever the adapter is used.
 */
package com.norvezo.wya.main.events.viewevents

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.norvezo.wya.R
import com.norvezo.wya.model.EventListModel
import com.norvezo.wya.utils.Utility

class EventListCalendarAdapter(
    private val mEventList: ArrayList<EventListModel.Event>?,
    private var onEventClick: OnEventClick
) : RecyclerView.Adapter<EventListCalendarAdapter.EventsViewCalendarHolder>() {

    fun addItems(items: ArrayList<EventListModel.Event>?) {
        // A copy of the given items is appended after the existing rows, so earlier positions are
        // unchanged.
        mEventList!!.addAll(ArrayList(items))
    }

    override fun getItemCount(): Int {
        return mEventList!!.size
    }

    override fun onBindViewHolder(eventsViewHolder: EventListCalendarAdapter.EventsViewCalendarHolder, pos: Int) {
        eventsViewHolder.bind(mEventList!![pos], pos)
    }

    /**
     * The second parameter receives the view type, not a position. It is ignored because every row
     * inflates item_calendar_event.
     */
    override fun onCreateViewHolder(parent: ViewGroup, pos: Int): EventListCalendarAdapter.EventsViewCalendarHolder? {
        return EventsViewCalendarHolder(
            LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calendar_event, parent, false),
            onEventClick
        )
    }

    class EventsViewCalendarHolder(
        itemView: View,
        private var onEventClick: OnEventClick
    ) : RecyclerView.ViewHolder(itemView) {

        private val tvEventTitle: TextView = itemView.findViewById(R.id.tvEventTitle)
        private val tvEventDate: TextView = itemView.findViewById(R.id.tvEventDate)

        fun bind(b: EventListModel.Event?, position: Int) {
            tvEventTitle.text = b!!.name
            // Every "Z" is stripped from the date string before it is converted from dd-MM-yyyy to
            // MMM dd yyyy. Only type "multiple" reads toDate and shows "from to to"; every other
            // type shows fromDate alone.
            tvEventDate.text = if (b.type == "multiple") "${Utility.formatInputDateToOutputDate(b.fromDate!!.replace("Z",""),"dd-MM-yyyy","MMM dd yyyy")} to ${Utility.formatInputDateToOutputDate(b.toDate!!.replace("Z",""),"dd-MM-yyyy","MMM dd yyyy")}"   else   Utility.formatInputDateToOutputDate(b.fromDate!!.replace("Z",""),"dd-MM-yyyy","MMM dd yyyy")

            // The listener is replaced on each bind, so a recycled holder reports the event it
            // currently shows.
            itemView.setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View?) {
                    onEventClick.onClick(b)
                }

            })

        }

    }

    interface OnEventClick {

        fun onClick(eventModel: EventListModel.Event)

    }
}
