/*
 * Carries one user's id, name, image URL string and map coordinates, read from matching JSON keys.
 */
package com.norvezo.wya.model.socket

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a missing key keeps it, but an explicit JSON null still yields
 * null.
 */
data class Data(
    @SerializedName("userImage")
    var userImage: String? = "",
    @SerializedName("latitude")
    var latitude: Double? = 0.0,
    @SerializedName("userName")
    var userName: String? = "",
    @SerializedName("userId")
    var userId: String? = "",
    @SerializedName("longitude")
    var longitude: Double? = 0.0
)
