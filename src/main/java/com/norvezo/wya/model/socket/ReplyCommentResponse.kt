/*
 * Wraps a list of reply items found under the JSON key data; an absent key leaves an empty list.
 */
package com.norvezo.wya.model.socket

import com.google.gson.annotations.SerializedName
import com.norvezo.wya.model.socialmedia.ReplyItem

import java.util.ArrayList

data class ReplyCommentResponse(
    @SerializedName("data")
    val data: ArrayList<ReplyItem>? = arrayListOf()
)
