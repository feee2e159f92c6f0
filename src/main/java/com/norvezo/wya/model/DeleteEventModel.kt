package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of event/removeEvent.
 */
data class DeleteEventModel(@SerializedName("message") val message: String? = null)
