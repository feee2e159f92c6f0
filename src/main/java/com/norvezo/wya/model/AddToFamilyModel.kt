/*
 * Holds an optional string mapped from the JSON "requestId" key, null by default.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class AddToFamilyModel(@SerializedName("requestId") val requestId: String? = null)
