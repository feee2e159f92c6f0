/*
 * Request body for changing the password: the current password and the new one.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequest(
    @SerializedName("oldPassword") val oldPassword: String?,
    @SerializedName("newPassword") val newPassword: String?
)
