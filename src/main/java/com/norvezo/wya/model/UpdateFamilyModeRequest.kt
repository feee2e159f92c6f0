/*
 * Request body switching the user's family mode on or off.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class UpdateFamilyModeRequest(@SerializedName("familyMode") val familyMode: Boolean)
