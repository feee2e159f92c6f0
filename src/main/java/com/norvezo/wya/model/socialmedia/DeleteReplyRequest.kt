/*
 * Carries repliedCommentId, commentId and postId as vars, so callers can fill them after default
 * construction.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class DeleteReplyRequest(
    @SerializedName("repliedCommentId")
    var repliedCommentId: String? = "",
    @SerializedName("commentId")
    var commentId: String? = "",
    @SerializedName("postId")
    var postId: String? = ""
)
