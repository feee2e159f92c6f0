/*
 * Gson-mapped comment carrying its nested replies, like, report and ownership flags, and two extra
 * fields, showAddReply and replyText, with no JSON annotation.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class CommentsItem(
    @SerializedName("createdAt") val createdAt: String? = "",
    @SerializedName("repliedComments") val repliedComments: ArrayList<ReplyItem>? = arrayListOf(),
    @SerializedName("userImage") val userImage: String? = "",
    @SerializedName("isLiked") var isLiked: Boolean? =false,
    @SerializedName("comment") val comment: String? = "",
    @SerializedName("likeCount") var likeCount: Int? = 0,
    @SerializedName("timeSpan") val timeSpan: String? = "",
    @SerializedName("_id") val id: String? = "",
    @SerializedName("commentedBy") val commentedBy: String? = "",
    @SerializedName("userName") val userName: String? = "",
    @SerializedName("isReported") var isReported: Boolean? = false,
    @SerializedName("isPostOwner") var isPostOwner: Boolean? = false,
    var showAddReply: Boolean? = false,
    var replyText: String? = ""

)
