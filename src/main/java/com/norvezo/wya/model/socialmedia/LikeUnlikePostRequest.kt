/*
 * Gson body with a post id and action flag; immutable, defaulting to an empty id and false.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class LikeUnlikePostRequest(
	@field:SerializedName("action")
	val action: Boolean? = false,

	@field:SerializedName("postId")
	val postId: String? = ""
)
