/*
 * Holds a parsed response with a preSignedUrl, a key and a url, each nullable because the JSON may
 * omit it.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class PreSignedURLModel(
    @SerializedName("preSignedUrl")
    val preSignedUrl: String? = null,

    @SerializedName("key")
    val key: String? = null,

    @SerializedName("url")
    val url: String? = null

)
