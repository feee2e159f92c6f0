/*
 * Holds one friend entry that Gson fills from the annotated keys; being Serializable, an instance
 * can travel as a Java-serialized object. Equality rests on name, _id and userImage, never on
 * isChecked.
 */
package com.norvezo.wya.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class FriendList : Serializable {
    @SerializedName("name")
    var name: String? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("phoneNumber")
    var phoneNumber: String? = null

    @SerializedName("userImage")
    var userImage: String? = null

    @SerializedName("_id")
    var _id: String? = null

    @SerializedName("friendStatus")
    var friendStatus: String? = null

    @SerializedName("devicetype")
    var devicetype: String? = null

    /**
     * Private setters mean only this class, or Gson through reflection, can assign qbLogin and
     * qbId.
     */
    @SerializedName("qbLogin")
    var qbLogin: String? = null
        private set
    @SerializedName("qbId")
    var qbId: String? = null
        private set

    var isChecked = false

    /**
     * Kotlin's nullable equals treats two nulls as equal, so entries lacking the same fields still
     * match.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is FriendList) {
            return false
        } else {
            return other.name.equals(name) && other._id.equals(_id) && other.userImage.equals(
                userImage
            )
        }

    }

    /**
     * Hashes only name and _id, so entries that compare equal share a hash. The result is
     * 31*(527+name.hashCode())+_id.hashCode(). A null name or _id throws here.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + name!!.hashCode()
        result = 31 * result + _id!!.hashCode()
        return result
    }

}
