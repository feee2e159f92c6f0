/*
 * Parses a response holding one optional message string, the same JSON shape as ResOnlyMessage.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class ResendCodeModel(@SerializedName("message") val message: String? = null)
