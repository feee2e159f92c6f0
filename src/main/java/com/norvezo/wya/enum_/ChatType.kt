/*
 * Three chat kinds: PRIVATE, GROUP and NONE, with no behaviour.
 */
package com.norvezo.wya.enum_

enum class ChatType {
    PRIVATE,GROUP,NONE
}
