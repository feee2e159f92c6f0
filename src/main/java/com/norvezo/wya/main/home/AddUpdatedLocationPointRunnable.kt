/*
 * Moves an observee's map marker to a new coordinate and then animates the HomeFragment camera
 * toward that point. Before that, if the map view is hidden, it shows the observee list and hides
 * the no-observee text.
 */
package com.norvezo.wya.main.home

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.norvezo.wya.R
import com.norvezo.wya.model.InvitesModel

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class AddUpdatedLocationPointRunnable(
    val latLong: InvitesModel.AllInvites.Observee.LatLong?,
    private val pair: Pair<Marker, Boolean>,
    private val fragment: HomeFragment,
    private val json: JSONObject,
    private val ref: Ref.BooleanRef
) : Runnable {
    override fun run() {
        if (fragment.view!!.findViewById<MapView>(R.id.mapView).visibility == View.GONE) {
            fragment.view!!.findViewById<RecyclerView>(R.id.rvObserveeList).visibility =
                View.VISIBLE
            fragment.view!!.findViewById<TextView>(R.id.txtNoObservee).visibility =
                View.GONE
        }
        // Google Maps markers may only be changed on the main thread, so run must execute there.
        pair.first.position = LatLng(latLong!!.latitude!!.toDouble(), latLong.longitude!!.toDouble())
        fragment.animateCameraToAll(
            LatLng(
                latLong.latitude!!.toDouble(),
                latLong.longitude!!.toDouble()
            )
        )
    }
}
