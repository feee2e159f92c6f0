package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Reply of group/getGroups: the groups the logged-in user belongs to.
 */
data class GroupListModel(
    @SerializedName("groups") val groups: ArrayList<Group>? = null,
    @SerializedName("paginationDetail") val pagination: FriendListModel.paginationDetail? = null
) {
    /**
     * isAdmin tells whether the logged-in user runs the group; isChecked is a client-side tick.
     */
    data class Group(
        @SerializedName("_id") val _id: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("image") val image: String? = null,
        @SerializedName("isAdmin") val isAdmin: Boolean? = null,
        @SerializedName("dialogId") val dialogId: String? = null
    ) {
        var isChecked = false
    }
}
