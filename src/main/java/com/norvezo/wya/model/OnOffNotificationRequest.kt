/*
 * Gson maps this single nullable flag to and from the JSON key notification.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class OnOffNotificationRequest(
    @SerializedName("notification")
    val notification: Boolean?
)
