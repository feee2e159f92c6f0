package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Reply of event/getEventInvitations; eventCount as in EventListModel.
 */
data class EventInvitationModel(
    @SerializedName("events") val events: ArrayList<Event>? = null,
    @SerializedName("paginationDetail") val pagination: FriendListModel.paginationDetail? = null,
    @SerializedName("eventCount") val eventCount: String? = null
) {
    /**
     * createdAt is yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
     */
    data class Event(
        @SerializedName("_id") val _id: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("createdAt") val createdAt: String? = null
    )
}
