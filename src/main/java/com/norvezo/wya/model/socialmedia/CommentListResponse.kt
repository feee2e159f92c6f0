/*
 * Gson-mapped page of comments together with the pagination detail for that page.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class CommentListResponse(
    @SerializedName("comments") val comments: ArrayList<CommentsItem>? = arrayListOf(),
    @SerializedName("paginationDetail") val paginationDetail: PaginationDetail? = PaginationDetail()
)
