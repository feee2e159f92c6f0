/*
 * Holds one social media post as Gson reads it from JSON. Each property is bound to its JSON key
 * by a field-level SerializedName, so the key "_id" fills id. Because every property has a
 * default, a key missing from the JSON keeps its default, and callers must still handle nulls.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

/**
 * The like, share, shared-text, report and share-flag properties are var, so they can be changed
 * in place, and since a data class's equals and hashCode use them, changing one alters equality.
 */
data class PostsItem(

	@field:SerializedName("isLiked")
	var isLiked: Boolean? = false,

	@field:SerializedName("description")
	val description: String? = "",

	@field:SerializedName("sharedDescription")
	var sharedDescription: String? = "",

	@field:SerializedName("likeCount")
	var likeCount: Int? = 0,

	@field:SerializedName("friendsCount")
	val friendsCount: Int? = 0,

	@field:SerializedName("userName")
	val userName: String? = "",

	@field:SerializedName("userId")
	val userId: String? = "",

	@field:SerializedName("commentCount")
	val commentCount: Int? = 0,

	@field:SerializedName("shareCount")
	var shareCount: Int? = 0,

	@field:SerializedName("createdAt")
	val createdAt: String? = "",

	@field:SerializedName("contentUrl")
	val contentUrl: String? = "",

	@field:SerializedName("thumbNail")
	val thumbNail: String? = "",

	@field:SerializedName("userImage")
	val userImage: String? = "",

	@field:SerializedName("isOwner")
	val isOwner: Boolean? = false,

	@field:SerializedName("timeSpan")
	val timeSpan: String? = "",

	@field:SerializedName("_id")
	val id: String? = "",

	@field:SerializedName("isReported")
	var isReported: Boolean? = false,

	@field:SerializedName("isShared")
	var isShared: Boolean? = false,

	@field:SerializedName("updatedAt")
	val updatedAt: String? = ""
)
