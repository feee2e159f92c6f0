package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Ties the chat dialog made for a group to that group.
 */
data class UpdateDialogIdRequest(
    @SerializedName("dialogId") val dialogId: String?,
    @SerializedName("groupId") val groupId: String?
)
