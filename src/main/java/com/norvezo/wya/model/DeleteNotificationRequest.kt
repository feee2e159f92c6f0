/*
 * Request body that names the notification to delete by its id.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class DeleteNotificationRequest(@SerializedName("notificationId") val notificationId: String?)
