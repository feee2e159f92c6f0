package com.norvezo.wya.utils

/**
 * Purpose: The session token that every REST call sends as x-auth-token (empty when logged out)
 **/
object PrefKeys {
    var TOKEN: String = ""
}
