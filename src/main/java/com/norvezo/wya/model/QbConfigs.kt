package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * The chat service's application keys and optional endpoints, read from assets/qb_config.json.
 */
data class QbConfigs(
    @SerializedName("appId") val appId: String = "",
    @SerializedName("authKey") val authKey: String = "",
    @SerializedName("authSecret") val authSecret: String = "",
    @SerializedName("accountKey") val accountKey: String = "",
    @SerializedName("apiDomain") val apiDomain: String? = null,
    @SerializedName("chatDomain") val chatDomain: String? = null
)
