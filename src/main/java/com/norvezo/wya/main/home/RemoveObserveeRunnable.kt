/*
 * Removes an observee's marker from the map, then stores the removed pair in the shared reference
 * so that code holding the same reference can read it.
 */
package com.norvezo.wya.main.home

import com.google.android.gms.maps.model.Marker

import kotlin.jvm.internal.Ref

internal class RemoveObserveeRunnable(
    private val pair: Pair<Marker, Boolean>,
    private val fragment: HomeFragment,
    private val label: String,
    private val ref: Ref.ObjectRef<Pair<Marker, Boolean>?>
) : Runnable {
    override fun run() {
        val marker = pair.first
        marker.remove()
        ref.element = pair

    }
}
