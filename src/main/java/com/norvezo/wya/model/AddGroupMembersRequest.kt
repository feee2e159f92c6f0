/*
 * Pairs a group id with a list of participant ids, serialized as "participants" and "groupId".
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class AddGroupMembersRequest(
    @SerializedName("participants") val participants: ArrayList<String>,
    @SerializedName("groupId") val groupId: String?)
