/*
 * Holds notification fields that Gson fills from the JSON keys named in the annotations.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

/**
 * A missing key keeps its empty default, while an explicit JSON null yields null.
 */
data class NotificationPostLikeDetails(
    @SerializedName("postThumbnail")
    val postThumbnail: String? = "",
    @SerializedName("image")
    val image: String? = "",
    @SerializedName("likedBy")
    val likedBy: String? = "",
    @SerializedName("name")
    val name: String? = "",
    @SerializedName("postId")
    val postId: String? = "",
    @SerializedName("message")
    val message: String? = ""
)
