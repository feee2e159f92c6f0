/*
 * Pairs a response message with a data payload that defaults to a fresh Data.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class GetFamilyModeResponse(
    @SerializedName("data")
    val data: Data? = Data(),
    @SerializedName("message")
    val message: String? = null
)
