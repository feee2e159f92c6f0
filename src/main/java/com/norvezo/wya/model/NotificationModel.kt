package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Reply of notification/getNotifications, newest first.
 */
data class NotificationModel(
    @SerializedName("notifications") val notifications: ArrayList<Notifications>? = null,
    @SerializedName("paginationDetail") val pagination: FriendListModel.paginationDetail? = null
) {
    /**
     * type names the one detail object that is filled; dateDiff is its age in milliseconds.
     */
    data class Notifications(
        @SerializedName("_id") val _id: String? = null,
        @SerializedName("type") val type: String? = null,
        @SerializedName("dateDiff") val dateDiff: String? = null,
        @SerializedName("sendInvite") val sendInvite: Detail? = null,
        @SerializedName("acceptInvite") val acceptInvite: Detail? = null,
        @SerializedName("addFriend") val addFriend: Detail? = null,
        @SerializedName("acceptFriend") val acceptFriend: Detail? = null,
        @SerializedName("addFamily") val addFamily: Detail? = null,
        @SerializedName("acceptFamily") val acceptFamily: Detail? = null,
        @SerializedName("event") val event: Detail? = null,
        @SerializedName("group") val group: Detail? = null,
        @SerializedName("like") val like: Detail? = null,
        @SerializedName("postShared") val postShared: Detail? = null,
        @SerializedName("comment") val comment: Detail? = null,
        @SerializedName("commentLike") val commentLike: Detail? = null,
        @SerializedName("repliedComment") val repliedComment: Detail? = null,
        @SerializedName("likeRepliedComment") val likeRepliedComment: Detail? = null
    )

    /**
     * _id is the invite of a sendInvite, id the other user of a family notification; status is
     * "Pending" until an invite is answered, isActive true until a family request is.
     */
    data class Detail(
        @SerializedName("_id") val _id: String? = null,
        @SerializedName("id") val id: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("message") val message: String? = null,
        @SerializedName("image") val image: String? = null,
        @SerializedName("status") val status: String? = null,
        @SerializedName("isActive") val isActive: Boolean? = null,
        @SerializedName("postId") val postId: String? = null,
        @SerializedName("postThumbnail") val postThumbnail: String? = null
    )
}
