package com.norvezo.wya.model

/**
 * Named by the AddFriends contract; no caller reads or sets a field of it.
 */
class GetUsersRequest
