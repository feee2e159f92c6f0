/*
 * Parses a response whose qbDetail object holds qbLogin and qbId as nullable strings; qbDetail
 * itself stays null when the key is missing.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class QuickBloxDetailModel(@SerializedName("qbDetail") val qbDetail: QbDetail? = null) {

    data class QbDetail(
        @SerializedName("qbLogin") val qbLogin: String? = null,
        @SerializedName("qbId") val qbId: String? = null
    )
}
