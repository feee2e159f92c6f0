package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Reply of friend/getFriendRequests: the requests sent to the logged-in user, a page at a time.
 */
data class ConnectionModel(
    @SerializedName("friendRequests") val friendRequests: ArrayList<ConnectionList>? = null,
    @SerializedName("paginationDetail") val pagination: FriendListModel.paginationDetail? = null
)
