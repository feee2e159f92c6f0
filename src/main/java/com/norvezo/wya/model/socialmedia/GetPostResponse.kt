/*
 * Gson maps a paged post list here; posts defaults to an empty list, pagination to null.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class GetPostResponse(

    @field:SerializedName("paginationDetail")
    val paginationDetail: PaginationDetail? = null,

    @field:SerializedName("posts")
    val posts: ArrayList<PostsItem>? = ArrayList()
)
