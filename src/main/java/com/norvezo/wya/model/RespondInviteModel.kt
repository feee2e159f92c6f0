package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of invite/respondInvite.
 */
data class RespondInviteModel(@SerializedName("message") val message: String? = null)
