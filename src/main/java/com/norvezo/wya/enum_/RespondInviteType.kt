/*
 * Two possible answers to an invite: reject or accept.
 */
package com.norvezo.wya.enum_

enum class RespondInviteType {
    REJECT,ACCEPT
}
