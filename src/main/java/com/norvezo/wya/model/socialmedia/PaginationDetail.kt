/*
 * Paging metadata that Gson reads from a response: the counts default to 0, while page is a string
 * defaulting to empty.
 */
package com.norvezo.wya.model.socialmedia

import com.google.gson.annotations.SerializedName

data class PaginationDetail(
    @SerializedName("total")
    val total: Int? = 0,
    @SerializedName("pages")
    val pages: Int? = 0,
    @SerializedName("limit")
    val limit: Int? = 0,
    @SerializedName("page")
    val page: String? = ""
)
