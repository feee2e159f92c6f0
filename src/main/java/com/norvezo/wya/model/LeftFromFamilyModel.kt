/*
 * Gson reads the "requestId" key into requestId, which stays null if absent.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class LeftFromFamilyModel(
    @SerializedName("requestId")
    val requestId: String? = null
)
