package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

/**
 * familyMode: whether the user's family can see where they are.
 */
data class Data(@SerializedName("familyMode") val familyMode: Boolean? = null)
