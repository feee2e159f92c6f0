/*
 * Pairs a user id with a list of friend ids, serialized by Gson as "userId" and "friends".
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class AddFriendsRequest(
    @SerializedName("userId") val userId: String?,
    @SerializedName("friends") val friends: ArrayList<String>?
)
