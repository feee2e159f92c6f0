package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of event/respondEventRequest.
 */
data class RespondEventModel(@SerializedName("message") val message: String? = null)
