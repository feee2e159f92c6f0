/*
 * Wraps the user object of a profile response, which describes another person in relation to the
 * logged-in user. This covers blocking in both directions, friendship, ownership and family
 * membership. The user field is null when the response has no user.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class GetProfileModel(@SerializedName("user")
                           val user: User? = null) {
    /**
     * Strings default to empty, flags to false and familyStatus to -1. These defaults apply only
     * when an argument is left out. A key sent as JSON null still yields null, so readers must
     * handle null as well as the default.
     */
    data class User(@SerializedName("_id")
                    val _id: String? = "",
                    @SerializedName("name")
                    val name: String? = "",
                    @SerializedName("email")
                    val email: String? = "",
                    @SerializedName("phoneNumber")
                    val phoneNumber: String? = "",
                    @SerializedName("qbId")
                    val qbId: String? = "",
                    @SerializedName("userImage")
                    val userImage: String? = "",
                    @SerializedName("notification")
                    val notification: Boolean? = false,
                    @SerializedName("isBlockedByLoggedInUser")
                    val isBlockedByLoggedInUser: Boolean? = false,
                    @SerializedName("isOwner")
                    val isOwner: Boolean? = false,
                    @SerializedName("isLoggedInUserBlocked")
                    val isLoggedInUserBlocked: Boolean? = false,
                    @SerializedName("familyName")
                    val familyName: String? = "",
                    @SerializedName("isFriend")
                    val isFriend: Boolean? = false,
                    @SerializedName("familyStatus")
                    val familyStatus: Int? = -1)
}
