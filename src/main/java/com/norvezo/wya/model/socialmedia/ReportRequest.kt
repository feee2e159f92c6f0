/*
 * Gson-mapped body naming a post, a comment, a replied comment and a Boolean action; each defaults
 * to null, which Gson's default settings leave out when serializing.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class ReportRequest(
    @SerializedName("repliedCommentId")
    var repliedCommentId: String? = null,
    @SerializedName("commentId")
    var commentId: String? = null,
    @SerializedName("action")
    var action: Boolean? = null,
    @SerializedName("postId")
    var postId: String? = null
)
