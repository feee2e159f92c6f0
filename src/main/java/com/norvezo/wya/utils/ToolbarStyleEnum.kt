/*
 * Names the two styles for the toolbar's home button: back or drawer.
 */
package com.norvezo.wya.utils

enum class ToolbarStyleEnum {
    HOME_BUTTON_BACK,
    HOME_BUTTON_DRAWER
}
