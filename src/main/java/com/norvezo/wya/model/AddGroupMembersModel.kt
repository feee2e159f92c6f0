/*
 * Holds an optional string mapped from the JSON "message" key, null by default.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class AddGroupMembersModel(
    @SerializedName("message") val message: String? = null,
)
