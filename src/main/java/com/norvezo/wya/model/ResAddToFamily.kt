/*
 * Parses a response holding a nullable message and a nullable data payload of type Data.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class ResAddToFamily(
    @SerializedName("data") val data: Data? = null,
    @SerializedName("message") val message: String? = null,

    )
