/*
 * Gson fills these classes from the group-detail reply. The outer object holds a list of Group
 * entries. Each Group carries its chat dialog id, an image and a nested list of Member rows, and
 * Member also keeps each person's chat id and an admin flag.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Reply of group/getGroupDetail (one group in the list). Member also serves the blocked list.
 */
data class GroupDetailModel(@SerializedName("groups") val groups: ArrayList<Group>? = null) {
    /**
     * dialogId is the only non-null field, with an empty default. A reply that omits it still
     * gives a String, not null.
     */
    data class Group(
        @SerializedName("_id") val _id: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("dialogId") val dialogId: String = "",
        @SerializedName("image") val image: String? = null,
        @SerializedName("members") val members: ArrayList<Member>? = null
    )

    /**
     * name and qbId are var, so a screen can change them after parsing. isAdmin stays null when
     * the reply leaves it out.
     */
    data class Member(
        @SerializedName("_id") val _id: String? = null,
        @SerializedName("name") var name: String? = null,
        @SerializedName("qbId") var qbId: String? = null,
        @SerializedName("email") val email: String? = null,
        @SerializedName("userImage") val userImage: String? = null,
        @SerializedName("isAdmin") val isAdmin: Boolean? = null
    )
}
