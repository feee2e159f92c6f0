package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of user/onOffNotification; read through getMessage().
 */
data class OnOffNotificationModel(@SerializedName("message") private val message: String? = null) {
    fun getMessage(): String? = message
}
