/*
 * Holds one reply to a comment as Gson reads it, mapping each JSON key to a property (including
 * "_id" to id), with a default kept for any missing key.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

/**
 * Every property is read-only, and reports and likes are lists of Any, so Gson fills them with
 * whatever element types the JSON contains.
 */
data class RepliedCommentsItem(

	@field:SerializedName("reports")
	val reports: List<Any>? = ArrayList(),

	@field:SerializedName("createdAt")
	val createdAt: String? = "",

	@field:SerializedName("userImage")
	val userImage: String? = "",

	@field:SerializedName("isLiked")
	val isLiked: Boolean? = false,

	@field:SerializedName("likeCount")
	val likeCount: Int? = 0,

	@field:SerializedName("comment")
	val comment: String? = "",

	@field:SerializedName("timeSpan")
	val timeSpan: String? = "",

	@field:SerializedName("_id")
	val id: String? = "",

	@field:SerializedName("commentedBy")
	val commentedBy: String? = "",

	@field:SerializedName("userName")
	val userName: String? = "",

	@field:SerializedName("likes")
	val likes: List<Any>? = ArrayList()
)
