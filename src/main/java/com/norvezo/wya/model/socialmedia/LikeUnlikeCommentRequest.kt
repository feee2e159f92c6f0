/*
 * Gson request naming a comment, its post and originalCommentBy plus a Boolean action; mutable
 * fields default to empty or false.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class LikeUnlikeCommentRequest(

	@field:SerializedName("originalCommentBy")
	var originalCommentBy: String?="",

	@field:SerializedName("commentId")
	var commentId: String?="",

	@field:SerializedName("action")
	var action: Boolean?=false,

	@field:SerializedName("postId")
	var postId: String?=""
)
