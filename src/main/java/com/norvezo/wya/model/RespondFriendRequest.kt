package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * status "1" accepts the request, "-1" rejects it.
 */
data class RespondFriendRequest(
    @SerializedName("requestId") val requestId: String?,
    @SerializedName("status") val status: String?
)
