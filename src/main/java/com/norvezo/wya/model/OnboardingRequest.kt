/*
 * Builds a request body pairing one region with a list of number strings; both are non-null, so
 * callers must supply each.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class OnboardingRequest(
    @SerializedName("region")
    val region: String,

    @SerializedName("numbers")
    val numbers: ArrayList<String>
)
