/*
 * Request body that sets a group's name and image, with the group chosen by id.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class EditGroupRequest(
    @SerializedName("name") val name: String?,
    @SerializedName("image") val image: String?,
    @SerializedName("groupId") val groupId: String?
)
