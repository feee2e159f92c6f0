/*
 * Models one user read by Gson; because every parameter has a default, fields missing from the
 * JSON stay null and isChecked stays false.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName

class User (
    @SerializedName("_id")
    val _id: String? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("phoneNumber")
    var phoneNumber: String? = null,
    @SerializedName("userImage")
    val userImage:String? =null,
    var isChecked: Boolean = false // 选中标记字段
)
