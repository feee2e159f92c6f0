package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of event/addEvent and event/editEvent.
 */
data class CreateEventModel(@SerializedName("message") val message: String? = null)
