/*
 * Holds one post as Gson reads it from JSON, mapping keys such as "__v" and "_id" onto the
 * properties V and id.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-arg constructor that Gson uses. Keys
 * missing from the JSON keep these defaults, but an explicit JSON null still sets null. Elements
 * of the List<Any> fields come back as Gson's generic types, such as maps for objects and Double
 * for numbers.
 */
data class CreatePostData(
    @SerializedName("comments")
    val comments: List<Any>? = null,
    @SerializedName("likedBy")
    val likedBy: List<Any>? = null,
    @SerializedName("description")
    val description: String? = "",
    @SerializedName("likeCount")
    val likeCount: Int? = 0,
    @SerializedName("reportedBy")
    val reportedBy: List<Any>? = null,
    @SerializedName("userId")
    val userId: String? = "",
    @SerializedName("commentCount")
    val commentCount: Int? = 0,
    @SerializedName("createdAt")
    val createdAt: String? = "",
    @SerializedName("shareCount")
    val shareCount: Int? = 0,
    @SerializedName("contentUrl")
    val contentUrl: String? = "",
    @SerializedName("thumbNail")
    val thumbNail: String? = "",
    @SerializedName("__v")
    val V: Int? = 0,
    @SerializedName("_id")
    val id: String? = "",
    @SerializedName("isShared")
    val isShared: Boolean? = false,
    @SerializedName("updatedAt")
    val updatedAt: String? = ""
)
