package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * duration is in minutes; type is the RespondInviteType ordinal ("1" accepts, "0" rejects).
 */
data class RespondInviteRequest(
    @SerializedName("inviteId") val inviteId: String?,
    @SerializedName("duration") val duration: String?,
    @SerializedName("type") val type: String?
)
