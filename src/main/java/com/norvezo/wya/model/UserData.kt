/*
 * Holds an avatar URL and status read from JSON; Serializable allows Java object serialization.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class UserData : Serializable {
    @SerializedName("avatar_url")
    var userAvatar: String? = null

    @SerializedName("status")
    var status: String? = null
}
