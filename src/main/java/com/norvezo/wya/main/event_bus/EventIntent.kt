/*
 * Holds two mutable flags, both false until a caller sets them.
 */
package com.norvezo.wya.main.event_bus

class EventIntent {

    var isLocationSettingDialog = false
    var isLocationUpdate = false // location update

}
