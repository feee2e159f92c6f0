/*
 * Pairs a post id with share text as a Gson-mapped request body, both defaulting to an empty
 * string.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class SharePostRequest(
    @SerializedName("postId")
    val postId: String? = "",

    @SerializedName("shareDescription")
    val shareDescription: String? = ""
)
