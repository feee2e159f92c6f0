/*
 * Wraps one JSON message string, left null when the response omits it.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class VerifyModel (
    @SerializedName("message")
    val message: String? = null,
)
