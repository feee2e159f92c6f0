/*
 * Carries profile fields to send as JSON; by default Gson omits any field left null.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class UpdateProfileRequest(
    @SerializedName("name")
    val name: String?,
    @SerializedName("userImage")
    val userImage: String?,
    @SerializedName("familyName")
    val familyName: String?
)
