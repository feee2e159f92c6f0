/*
 * Holds the text Gson reads from the "message" key, null when absent.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class LeaveGroupModel(
    @SerializedName("message")
    val message: String? = null)
