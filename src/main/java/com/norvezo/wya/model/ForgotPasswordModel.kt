package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of user/forgetPassword.
 */
data class ForgotPasswordModel(@SerializedName("message") val message: String? = null)
