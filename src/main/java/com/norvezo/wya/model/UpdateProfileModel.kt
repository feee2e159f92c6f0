package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of user/updateProfile; read through getMessage().
 */
data class UpdateProfileModel(@SerializedName("message") private val message: String? = null) {
    fun getMessage(): String? = message
}
