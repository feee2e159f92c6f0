/*
 * Holds an optional string mapped from the JSON "message" key, null when missing.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class BlockFriendModel(@SerializedName("message") val message: String? = null)
