/*
 * Wraps one commentLike object from notification JSON; null when it is absent.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class NotificationCommentData(
	@field:SerializedName("commentLike")
	val commentLike: CommentLike? = null
)
