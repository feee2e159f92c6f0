package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of notification/deleteNotification.
 */
data class DeleteNotificationModel(@SerializedName("message") val message: String? = null)
