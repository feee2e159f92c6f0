package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of user/signUp. The id is read through get_id(), so the field itself stays private.
 */
data class SignUpModel(
    @SerializedName("message") val message: String? = null,
    @SerializedName("token") val token: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("userImage") val userImage: String? = null,
    @SerializedName("_id") private val _id: String? = null
) {
    fun get_id(): String? = _id
}
