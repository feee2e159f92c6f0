package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of group/updateDialogId.
 */
data class UpdateDialogIdModel(@SerializedName("message") val message: String? = null)
