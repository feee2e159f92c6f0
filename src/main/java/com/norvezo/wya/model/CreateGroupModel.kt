package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of group/createGroup.
 */
data class CreateGroupModel(@SerializedName("message") val message: String? = null)
