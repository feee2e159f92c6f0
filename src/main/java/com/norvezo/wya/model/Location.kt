package com.norvezo.wya.model

/**
 * A user's point on the map: the QuickBlox id, a status text, then longitude before latitude.
 */
data class Location(val userId: Int, val status: String, val lng: Double?, val lat: Double?)
