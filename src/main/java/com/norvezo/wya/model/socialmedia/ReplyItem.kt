/*
 * Describes one reply read from JSON, with Gson binding each key to its property, including "_id"
 * onto id.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys missing from the JSON keep these values; only isLiked,
 * isReported and likeCount are var, so only they can change after parsing.
 */
data class ReplyItem(
    @SerializedName("reports")
    val reports: ArrayList<Any>? = ArrayList(),
    @SerializedName("createdAt")
    val createdAt: String? = "",
    @SerializedName("userImage")
    val userImage: String? = "",
    @SerializedName("isLiked")
    var isLiked: Boolean? = false,
    @SerializedName("isReported")
    var isReported: Boolean? = false,
    @SerializedName("likeCount")
    var likeCount: Int? = 0,
    @SerializedName("comment")
    val comment: String? = "",
    @SerializedName("timeSpan")
    val timeSpan: String? = "",
    @SerializedName("_id")
    val id: String? = "",
    @SerializedName("commentedBy")
    val commentedBy: String? = "",
    @SerializedName("userName")
    val userName: String? = "",
    @SerializedName("likes")
    val likes: ArrayList<Any>? = ArrayList(),
)
