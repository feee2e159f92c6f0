/*
 * Parses a share reply into a Data payload and a message; data defaults to a new Data() rather
 * than null.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class SharePostResponse(
    @SerializedName("data")
    val data: Data? = Data(),

    @SerializedName("message")
    val message: String? = ""
)
