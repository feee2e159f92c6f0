/*
 * Wraps an optional list of ad entries parsed from the "ads" JSON key.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class AdsModel(
    @SerializedName("ads") val ads: ArrayList<Ads>? = null
) {
    /**
     * All fields have defaults, so keys absent from the JSON keep null, empty strings or false.
     */
    data class Ads(
        @SerializedName("_id") var _id: String? = null,
        @SerializedName("name") var name: String? = null,
        @SerializedName("type") var type: String = "",
        @SerializedName("duration") var duration: String = "",
        @SerializedName("content") var content: String = "",
        @SerializedName("active") var active: Boolean? = false,
        @SerializedName("sort") var sort: String? = ""
    )
}
