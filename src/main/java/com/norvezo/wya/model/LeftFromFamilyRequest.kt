/*
 * Carries one requestId under the "requestId" key, empty string by default.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class LeftFromFamilyRequest(
    @SerializedName("requestId")
    var requestId: String? = ""
)
