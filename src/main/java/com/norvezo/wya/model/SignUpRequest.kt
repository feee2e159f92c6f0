package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Body of user/signUp; the positional values follow the order SignUpFragment passes them in.
 */
data class SignUpRequest(
    @SerializedName("name") val name: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("password") val password: String?,
    @SerializedName("phoneNumber") val phoneNumber: String?,
    @SerializedName("userImage") val userImage: String?,
    @SerializedName("deviceToken") val deviceToken: String?,
    @SerializedName("deviceType") val deviceType: String?,
    @SerializedName("language") val language: String?,
    @SerializedName("deviceModel") val deviceModel: String?,
    @SerializedName("timezoneOffset") val timezoneOffset: String?,
    @SerializedName("appName") val appName: String?,
    @SerializedName("appVersion") val appVersion: String?,
    @SerializedName("osVersion") val osVersion: String?
)
