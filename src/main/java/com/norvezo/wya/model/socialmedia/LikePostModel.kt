/*
 * Holds a like reply; the JSON "data" value is read into likeCount.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class LikePostModel(

	@field:SerializedName("data")
	val likeCount: Int? = 0,

	@field:SerializedName("message")
	val message: String? = ""
)
