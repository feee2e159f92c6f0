package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Body of event/addEvent (eventId "") and event/editEvent. Dates are MM-dd-yyyy; members are
 * the invited users' ids.
 */
data class CreateEventRequest(
    @SerializedName("name") val name: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("lattitude") val lattitude: String?,
    @SerializedName("longitude") val longitude: String?,
    @SerializedName("fromDate") val fromDate: String?,
    @SerializedName("toDate") val toDate: String?,
    @SerializedName("time") val time: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("members") val members: ArrayList<String>,
    @SerializedName("eventId") val eventId: String?
)
