/*
 * Holds a parsed response that may carry a message, a token, a list of users and paging details.
 * Every field is nullable, and so are the list's elements.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class OnboardingModel(
    @SerializedName("message")
    val message: String? = null,

    @SerializedName("token")
    val token: String? = null,

    @SerializedName("users")
    val users: ArrayList<User?>? = null,

    @SerializedName("paginationDetail")
    val paginationDetail: PaginationDetail? = null,
) {
    /**
     * Paging counts arrive as strings, so callers must parse total, limit and pages before doing
     * arithmetic.
     */
    data class PaginationDetail(
        @SerializedName("total")
        val total: String? = null,
        @SerializedName("limit")
        val limit: String? = null,
        @SerializedName("pages")
        val pages: String? = null
    )
}
