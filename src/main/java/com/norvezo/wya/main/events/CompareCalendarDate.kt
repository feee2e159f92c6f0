/*
 * Orders events by calendarDate through a companion object that is itself a Comparator. A null
 * date on the left event throws.
 */
package com.norvezo.wya.main.events

import com.norvezo.wya.model.EventListModel

import java.util.Comparator

class CompareCalendarDate {

    companion object : Comparator<EventListModel.Event> {
        override fun compare(lhs: EventListModel.Event, rhs: EventListModel.Event): Int {
            return lhs.calendarDate!!.compareTo(rhs.calendarDate)
        }
    }

}
