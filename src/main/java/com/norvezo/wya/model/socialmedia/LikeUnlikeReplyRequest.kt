/*
 * Gson request carrying repliedCommentId and repliedCommentBy alongside commentId, postId and the
 * action flag; all fields are mutable with empty or false defaults.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class LikeUnlikeReplyRequest(

	@field:SerializedName("repliedCommentId")
	var repliedCommentId: String?="",

	@field:SerializedName("commentId")
	var commentId: String?="",

	@field:SerializedName("action")
	var action: Boolean?=false,

	@field:SerializedName("postId")
	var postId: String?="",

	@field:SerializedName("repliedCommentBy")
	var repliedCommentBy: String?=""
)
