package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * participants are the user ids of the members besides the creator, who becomes the admin.
 */
data class CreateGroupRequest(
    @SerializedName("name") val name: String?,
    @SerializedName("image") val image: String?,
    @SerializedName("participants") val participants: ArrayList<String>
)
