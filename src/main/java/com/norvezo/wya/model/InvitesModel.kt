/*
 * Gson fills these classes from an invites response by the @SerializedName keys. One AllInvites
 * holds observers and observees lists that share the Observee shape, and each Observee carries its
 * coordinates plus a list of LatLong points.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class InvitesModel(
    @SerializedName("allInvites")
    val allInvites: AllInvites? = null
) {
    data class AllInvites(
        @SerializedName("observers")
        val observers: ArrayList<Observee>? = null,
        @SerializedName("observees")
        val observees: ArrayList<Observee>? = null
    ) {
        /**
         * Every parameter has a default, so Kotlin gives a no-argument constructor, and fields
         * missing from the JSON keep these values, such as "0.0" coordinates.
         */
        data class Observee(
            @SerializedName("_id")
            var _id: String? = null,
            @SerializedName("name")
            var name: String? = null,
            @SerializedName("email")
            var email: String = "",
            @SerializedName("userImage")
            var userImage: String = "",
            @SerializedName("inviteId")
            var inviteId: String = "",
            @SerializedName("longitude")
            var longitude: String? = "0.0",
            @SerializedName("latitude")
            var latitude: String? = "0.0",
            @SerializedName("expires")
            var expires: String = "",
            @SerializedName("qbId")
            var qbId: String = "",
            @SerializedName("remainingTime")
            var remainingTime: Int = 0,
            @SerializedName("data")
            var data: ArrayList<LatLong> = arrayListOf()
        ) : Serializable {
            /**
             * Must be Serializable, since Observee holds a list of it and Java serialization
             * writes each element.
             */
            data class LatLong(
                @SerializedName("longitude")
                var longitude: String? = null,
                @SerializedName("latitude")
                var latitude: String? = null
            ) : Serializable
        }
    }
}
