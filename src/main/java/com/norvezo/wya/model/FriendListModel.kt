/*
 * Wraps one page of friends together with pagination counts; either part may be null when the
 * response omits it.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class FriendListModel(
    @SerializedName("friends") val friends: ArrayList<FriendList>? = null,
    @SerializedName("paginationDetail") val pagination: paginationDetail? = null
) {
    /**
     * Maps the JSON keys page and pages onto currentPage and totalPages.
     */
    data class paginationDetail(
        @SerializedName("total") val total: Int? = null,
        @SerializedName("limit") val limit: Int? = null,
        @SerializedName("page") val currentPage: Int? = null,
        @SerializedName("pages") val totalPages: Int? = null
    )
}
