/*
 * Gson response pairing a message with a Data payload that defaults to a new Data().
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class LikeUnlikeCommentResponse(

	@field:SerializedName("data")
	val data: Data? = Data(),

	@field:SerializedName("message")
	val message: String? = ""
)
