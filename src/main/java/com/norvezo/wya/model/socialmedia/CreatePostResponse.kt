/*
 * Pairs a post with a message string; absent "data" yields an all-default post, not null.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class CreatePostResponse(
    @SerializedName("data")
    val data: CreatePostData? = CreatePostData(),
    @SerializedName("message")
    val message: String? = ""
)
