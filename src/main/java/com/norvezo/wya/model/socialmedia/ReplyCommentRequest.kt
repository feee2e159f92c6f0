/*
 * Carries a reply to a comment as a Gson-mapped body naming the post, the comment, its author and
 * the reply text.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class ReplyCommentRequest(
    @SerializedName("originalCommentBy")
    var originalCommentBy: String? = "",
    @SerializedName("commentId")
    var commentId: String? = "",
    @SerializedName("comment")
    var comment: String? = "",
    @SerializedName("postId")
    var postId: String? = ""
)
