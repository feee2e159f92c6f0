/*
 * Identifies one of five tabs and can be serialized.
 */
package com.norvezo.wya.utils

import java.io.Serializable

enum class TabTypeEnum : Serializable {
    TAB_HOME,
    TAB_SOCIAL,
    TAB_FRIENDS,
    TAB_FAMILY,
    TAB_EVENTS
}
