/*
 * Carries the otp value as JSON; Gson drops the key when otp is null.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class VerifyRequest(
    @SerializedName("otp")
    val otp: String?
)
