/*
 * Wraps one user's Data under the JSON key data, defaulting to a Data with empty fields.
 */
package com.norvezo.wya.model.socket

import com.google.gson.annotations.SerializedName

data class SocketFamilyMemberDetail(
    @SerializedName("data")
    val data: Data? = Data()
)
