package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of group/editGroup.
 */
data class EditGroupModel(@SerializedName("message") val message: String? = null)
