/*
 * Holds an optional string mapped from the JSON "message" key, defaulting to null.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class AddNewFriendModel(@SerializedName("message") val message: String? = null,
)
