package com.norvezo.wya.model

/**
 * Query of event/getEventsByDate: the dates CalendarFragment gives as the sorted range, read by the
 * presenter as fromdate, todate and page.
 */
class EventListCalendarRequest(sortedFromDate: String, sortedToDate: String, sortedPage: String) {
    val fromdate = sortedFromDate
    val todate = sortedToDate
    val page = sortedPage

    override fun toString() = "EventListCalendarRequest(fromdate=$fromdate, todate=$todate, page=$page)"
}
