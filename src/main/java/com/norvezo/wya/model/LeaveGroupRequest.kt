/*
 * Gson writes these two nullable strings under the "groupId" and "participant" JSON keys.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class LeaveGroupRequest(
    @SerializedName("groupId")
    val groupId: String?,
    @SerializedName("participant")
    val participant: String?)
