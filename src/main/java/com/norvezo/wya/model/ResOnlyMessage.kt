/*
 * Parses a response body that carries only an optional message string.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class ResOnlyMessage(
    @SerializedName("message") val message: String? = null
)
