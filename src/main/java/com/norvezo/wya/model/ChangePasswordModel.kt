package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of user/changePassword.
 */
data class ChangePasswordModel(@SerializedName("message") val message: String? = null)
