package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Body of user/login; the positional values follow the order LoginFragment passes them in.
 */
data class LoginRequest(
    @SerializedName("email") val email: String?,
    @SerializedName("password") val password: String?,
    @SerializedName("deviceType") val deviceType: String?,
    @SerializedName("language") val language: String?,
    @SerializedName("deviceToken") val deviceToken: String?,
    @SerializedName("deviceModel") val deviceModel: String?,
    @SerializedName("timezoneOffset") val timezoneOffset: String?,
    @SerializedName("appName") val appName: String?,
    @SerializedName("appVersion") val appVersion: String?,
    @SerializedName("osVersion") val osVersion: String?
)
