/*
 * Gson maps the login reply onto these classes: the session token and message at the top, and the
 * signed-in user's profile, with its chat ids qbId and qbLogin, nested in User.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of user/login. user is a val, so callers can smart-cast it after one !!.
 */
data class LoginModel(
    @SerializedName("token") val token: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("user") val user: User? = null
) {
    /**
     * Every field is nullable with a null default, so a missing key reads as null rather than
     * failing the parse.
     */
    data class User(
        @SerializedName("_id") val _id: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("email") val email: String? = null,
        @SerializedName("phoneNumber") val phoneNumber: String? = null,
        @SerializedName("qbId") val qbId: String? = null,
        @SerializedName("qbLogin") val qbLogin: String? = null,
        @SerializedName("userImage") val userImage: String? = null,
        @SerializedName("isVerified") val isVerified: Boolean? = null
    )
}
