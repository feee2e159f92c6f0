package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * block is "true" to block the user, "false" to unblock.
 */
data class BlockFriendRequest(
    @SerializedName("userId") val userId: String?,
    @SerializedName("block") val block: String?
)
