/*
 * Gson-mapped record of six nullable strings describing a post and a comment on it.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

/**
 * Keys missing from the JSON keep the empty-string defaults, but an explicit JSON null still
 * becomes null.
 */
data class CommentLike(
    @SerializedName("postThumbnail") val postThumbnail: String? = "",
    @SerializedName("image") val image: String? = "",
    @SerializedName("name") val name: String? = "",
    @SerializedName("postId") val postId: String? = "",
    @SerializedName("message") val message: String? = "",
    @SerializedName("commentBy") val commentBy: String? = ""

)
