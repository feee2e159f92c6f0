/*
 * Holds one optional Location, which stays null until setLocation stores a non-null value through
 * its parameter named bundle.
 */
package com.norvezo.wya.main.event_bus

import android.location.Location

class EventLocation {
    internal var location: Location? = null

    fun getLocation(): Location? {
        return location
    }

    fun setLocation(bundle: Location) {
        location = bundle
    }
}
