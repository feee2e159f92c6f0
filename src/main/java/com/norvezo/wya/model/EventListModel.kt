package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList
import java.util.Date

/**
 * Reply of event/getEvents and event/getEventsByDate. eventCount is the number of unanswered
 * invitations, a String because it is stored and read back as one.
 */
data class EventListModel(
    @SerializedName("events") val events: ArrayList<Event>? = null,
    @SerializedName("paginationDetail") val pagination: FriendListModel.paginationDetail? = null,
    @SerializedName("eventCount") val eventCount: String? = null
) {
    /**
     * Dates are dd-MM-yyyy; type is "single" or "multiple"; calendarDate is set by the calendar only.
     */
    class Event {
        @SerializedName("_id") var _id: String? = null
        @SerializedName("name") var name: String? = null
        @SerializedName("creator") var creator: String? = null
        @SerializedName("fromDate") var fromDate: String? = null
        @SerializedName("toDate") var toDate: String? = null
        @SerializedName("lattitude") var lattitude: String? = null
        @SerializedName("longitude") var longitude: String? = null
        @SerializedName("type") var type: String? = null
        @SerializedName("description") var description: String? = null
        @Transient var calendarDate: Date? = null
    }
}
