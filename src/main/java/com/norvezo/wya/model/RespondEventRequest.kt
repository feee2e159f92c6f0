package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * status "1" accepts the invitation, "-1" declines it.
 */
data class RespondEventRequest(
    @SerializedName("eventId") val eventId: String?,
    @SerializedName("status") val status: String?
)
