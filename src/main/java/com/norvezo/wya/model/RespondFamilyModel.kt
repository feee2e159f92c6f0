package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Answers the family request of the user with this id.
 */
data class RespondFamilyModel(
    @SerializedName("userId") val userId: String?,
    @SerializedName("accept") val accept: Boolean
)
