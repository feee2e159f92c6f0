package com.norvezo.wya.main.event_bus

/**
 * Posted (sticky) after the user's own profile is saved, so screens showing it refresh.
 */
class ProfileUpdated
