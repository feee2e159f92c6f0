/*
 * Carries one post id under the JSON key "postId" for Gson.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class DeletePostRequest(
    @SerializedName("postId")
    val postId: String? = ""
)
