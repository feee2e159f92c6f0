/*
 * Holds an optional string mapped from the JSON "message" key, null when absent.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class AddFriendsModel(
    @SerializedName("message") val message: String? = null,
)
