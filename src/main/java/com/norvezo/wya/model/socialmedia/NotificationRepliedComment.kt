/*
 * Gson fills these notification fields from the annotated JSON keys, taking id from "_id".
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so absent keys stay empty strings, while an explicit JSON null
 * becomes null.
 */
data class NotificationRepliedComment(
    @SerializedName("postThumbnail")
    val postThumbnail: String? = "",
    @SerializedName("_id")
    val id: String? = "",
    @SerializedName("image")
    val image: String? = "",
    @SerializedName("commentBy")
    val commentBy: String? = "",
    @SerializedName("name")
    val name: String? = "",
    @SerializedName("commentId")
    val commentId: String? = "",
    @SerializedName("postId")
    val postId: String? = "",
    @SerializedName("message")
    val message: String? = ""
)
