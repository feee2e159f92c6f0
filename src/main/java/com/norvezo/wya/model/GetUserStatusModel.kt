package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of user/getUserStatus: how the logged-in user stands with the user of a chat. Read in
 * call form (getStatus(), isFriend() ...), so the fields stay private.
 */
data class GetUserStatusModel(@SerializedName("status") private val status: Status? = null) {
    fun getStatus(): Status? = status

    /**
     * blockedByUser: the logged-in user blocked the other; userBlocked: the other blocked them.
     */
    data class Status(
        @SerializedName("_id") private val _id: String? = null,
        @SerializedName("isFriend") private val friend: Boolean = false,
        @SerializedName("isBlockedByUser") private val blockedByUser: Boolean = false,
        @SerializedName("isUserBlocked") private val userBlocked: Boolean = false
    ) {
        fun get_id(): String? = _id
        fun isFriend(): Boolean = friend
        fun isBlockedByUser(): Boolean = blockedByUser
        fun isUserBlocked(): Boolean = userBlocked
    }
}
