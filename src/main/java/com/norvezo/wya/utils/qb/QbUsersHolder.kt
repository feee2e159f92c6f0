package com.norvezo.wya.utils.qb

import com.quickblox.users.model.QBUser

/**
 * The chat users met so far, by id.
 */
object QbUsersHolder {

    private val users = HashMap<Int, QBUser>()

    @get:JvmName("instance")
    val instance: QbUsersHolder
        get() = this

    fun getInstance(): QbUsersHolder = this

    fun getUserById(id: Int): QBUser? = users[id]

    fun putUser(user: QBUser) {
        users[user.id] = user
    }
}
