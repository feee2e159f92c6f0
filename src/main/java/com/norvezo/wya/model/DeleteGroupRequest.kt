/*
 * Request body that names the group to delete by its id.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

data class DeleteGroupRequest(@SerializedName("groupId") val groupId: String?)
