package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of friend/unfriend.
 */
data class UnFriendModel(@SerializedName("message") val message: String? = null)
