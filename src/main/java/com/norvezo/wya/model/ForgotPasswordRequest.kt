/*
 * Request body that asks for a password reset for an email, with the device type.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class ForgotPasswordRequest(
    @SerializedName("email") val email: String?,
    @SerializedName("deviceType") val deviceType: String?
)
