/*
 * Carries comment and post ids as vars, so callers can set them later.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class DeleteCommentRequest(
    @SerializedName("commentId")
    var commentId: String? = "",
    @SerializedName("postId")
    var postId: String? = ""
)
