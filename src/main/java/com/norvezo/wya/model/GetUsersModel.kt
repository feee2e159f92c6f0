package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Reply of user/getUsers and user/searchUser.
 */
data class GetUsersModel(
    @SerializedName("usersList") val usersList: ArrayList<User>? = null,
    @SerializedName("paginationDetail") val pagination: FriendListModel.paginationDetail? = null
) {
    /**
     * isChecked is the row's tick, kept on the client only.
     */
    data class User(
        @SerializedName("_id") val _id: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("userImage") var userImage: String? = null
    ) {
        var isChecked = false
    }
}
