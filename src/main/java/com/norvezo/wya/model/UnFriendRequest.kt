/*
 * Request body naming, as userId, the user to unfriend.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class UnFriendRequest(@SerializedName("userId") val userId: String?)
