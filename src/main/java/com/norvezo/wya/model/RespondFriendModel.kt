package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of friend/respondFriendRequest.
 */
data class RespondFriendModel(@SerializedName("message") val message: String? = null)
