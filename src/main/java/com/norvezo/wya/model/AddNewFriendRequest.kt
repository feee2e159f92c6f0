/*
 * Packs a token and an email-or-phone string under JSON keys matching their names.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class AddNewFriendRequest(
    @SerializedName("x_auth_token") val x_auth_token: String?,
    @SerializedName("emailOrPhone") val emailOrPhone: String?,
)
