package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of group/deleteGroup.
 */
data class DeleteGroupModel(@SerializedName("message") val message: String? = null)
