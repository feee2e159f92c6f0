package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Reply of user/getBlockedUsers; shown with the group member rows.
 */
data class BlockedFriendListModel(
    @SerializedName("members") val members: ArrayList<GroupDetailModel.Member>? = null
)
