/*
 * Gson-mapped request body pairing a comment's text with its target post id.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class AddCommentRequest(
    @SerializedName("comment") var comment: String? = "",
    @SerializedName("postId") var postId: String? = ""
)
