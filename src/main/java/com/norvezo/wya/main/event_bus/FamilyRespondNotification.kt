/*
 * Holds one optional Bundle, which stays null until setBundle stores a non-null one.
 */
package com.norvezo.wya.main.event_bus

import android.os.Bundle

class FamilyRespondNotification {
    internal var bundle: Bundle? = null

    fun getBundle(): Bundle? {
        return bundle
    }

    fun setBundle(bundle: Bundle) {
        this.bundle = bundle
    }
}
