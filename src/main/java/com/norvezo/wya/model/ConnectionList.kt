package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * One friend request: its id (read through get_id()) and the sender's name and picture.
 */
class ConnectionList(
    @SerializedName("_id") private val _id: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("userImage") val userImage: String? = null
) {
    fun get_id(): String? = _id
}
