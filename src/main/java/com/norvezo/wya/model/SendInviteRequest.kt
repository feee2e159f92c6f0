package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Asks the friend with this user id to share their location.
 */
data class SendInviteRequest(@SerializedName("userId") val userId: String?)
