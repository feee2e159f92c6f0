package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Reply of invite/getLocation: the track of each user the logged-in user is watching.
 */
data class InviteLocationResponse(@SerializedName("location") val location: ArrayList<UserLocation>? = null) {
    data class UserLocation(
        @SerializedName("userId") val userId: String? = null,
        @SerializedName("remainingTime") val remainingTime: Int? = null,
        @SerializedName("data") val data: ArrayList<InvitesModel.AllInvites.Observee.LatLong> = arrayListOf()
    )
}
