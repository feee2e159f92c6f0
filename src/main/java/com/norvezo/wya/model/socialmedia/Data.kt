/*
 * Holds an id and a like count, read from JSON by Gson.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("likeCounts")
    val likeCounts: Int? = 0,
    @SerializedName("_id")
    val id: String? = ""
)
