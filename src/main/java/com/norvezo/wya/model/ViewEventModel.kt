/*
 * Gson builds the event detail as a list of Data entries, each with its text, dd-MM-yyyy dates,
 * time, a place given as latitude and longitude strings, its creator and its members. Every nested
 * class is Serializable as well, because Java serialization of the outer object needs every object
 * it reaches to be Serializable. Without that, putting the model in an extra fails at run time.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

/**
 * Reply of event/getEventDetail; passed to the edit screen as an extra, hence Serializable.
 */
data class ViewEventModel(@SerializedName("eventData") val eventData: ArrayList<Data>? = null) : Serializable {
    /**
     * Dates are dd-MM-yyyy; members are the invited users who have not declined.
     */
    data class Data(
        @SerializedName("name") val name: String? = null,
        @SerializedName("description") val description: String? = null,
        @SerializedName("fromDate") val fromDate: String? = null,
        @SerializedName("toDate") val toDate: String? = null,
        @SerializedName("time") val time: String? = null,
        @SerializedName("lattitude") val lattitude: String? = null,
        @SerializedName("longitude") val longitude: String? = null,
        @SerializedName("creatorDetail") val creatorDetail: CreatorDetail? = null,
        @SerializedName("members") val members: ArrayList<MemberData>? = null
    ) : Serializable {
        /**
         * Only the creator's id and name are kept from the reply.
         */
        data class CreatorDetail(
            @SerializedName("_id") val _id: String? = null,
            @SerializedName("name") val name: String? = null
        ) : Serializable

        /**
         * userImage is var, so the image path can be replaced after parsing.
         */
        data class MemberData(
            @SerializedName("_id") val _id: String? = null,
            @SerializedName("name") val name: String? = null,
            @SerializedName("userImage") var userImage: String? = null
        ) : Serializable
    }
}
