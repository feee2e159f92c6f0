package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of invite/sendInvite.
 */
data class SendInviteModel(@SerializedName("message") val message: String? = null)
