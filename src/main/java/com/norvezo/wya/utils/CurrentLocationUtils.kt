/*
 * Tracks the device's latest location from the fused location provider in mCurrentLocation,
 * latitude and longitude. The constructor builds a GoogleApiClient and a location request, then
 * starts connecting. onConnected seeds the fix from the last known location and requests updates
 * that arrive in onLocationChanged. Every fix passes through getLocation, which copies it into
 * latitude and longitude. The owner drives onPause, onStop and onResume to stop updates,
 * disconnect and reconnect, and onPermissionGranted retries the start.
 */
package com.norvezo.wya.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.util.Log

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.norvezo.wya.utils.widget.PermissionUtils

class CurrentLocationUtils(private val context: Context) :
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener, PermissionUtils.PermissionGranted {
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mLocationRequest: LocationRequest? = null
    /**
     * Stays null until the first last-known fix or update arrives. Until then latitude and
     * longitude read 0.0.
     */
    var mCurrentLocation: Location? = null
    private var builder: LocationSettingsRequest.Builder? = null
    var longitude: Double = 0.0
        private set
    var latitude: Double = 0.0
        private set

    /**
     * Order matters: onStart needs the client and the request that buildGoogleApiClient creates.
     */
    init {
        buildGoogleApiClient()
        onStart()
    }

    @Synchronized
    private fun buildGoogleApiClient() {
        mGoogleApiClient = GoogleApiClient.Builder(context)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API).build()
        createLocationRequest()
    }

    /**
     * Checks device settings against the request from createLocationRequest, so builder must
     * already be set. On RESOLUTION_REQUIRED it opens the system dialog with request code 1000,
     * which needs context to be an Activity, or the cast throws.
     */
    private fun checkGPS() {
        if (mGoogleApiClient != null) {
            val result = LocationServices.SettingsApi.checkLocationSettings(
                mGoogleApiClient,
                builder!!.build()
            )
            result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
                override fun onResult(locResult: LocationSettingsResult) {
                    val status = locResult.status
                    when (status.statusCode) {
                        // Success only rebuilds the request and builder; it does not start updates
                        // itself.
                        LocationSettingsStatusCodes.SUCCESS -> createLocationRequest()
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                            status.startResolutionForResult(context as Activity?, 1000)
                        } catch (e: IntentSender.SendIntentException) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        }
    }

    private fun createLocationRequest() {
        mLocationRequest = LocationRequest()
        // Interval 5000 ms, fastest 2500 ms. Updates come about every 5 s, and the fastest
        // interval lets them arrive as often as every 2.5 s.
        mLocationRequest!!.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest!!.fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
        builder = LocationSettingsRequest.Builder()
            .addLocationRequest(mLocationRequest!!)
        builder!!.setAlwaysShow(true)
    }

    /**
     * A null fix leaves the previous latitude and longitude unchanged.
     */
    private fun getLocation() {
        if (mCurrentLocation != null) {
            this.longitude = mCurrentLocation!!.longitude
            this.latitude = mCurrentLocation!!.latitude
            if (this.longitude != 0.0) {
                if (this.latitude < 0.0) {
                } else if (this.latitude == 0.0) {
                } else {
                }
            }
        }
    }

    /**
     * connect() is asynchronous, so isConnected is normally still false right after it. Updates
     * then start from onConnected, and this check only helps when the client is already connected.
     */
    private fun onStart() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient!!.connect()
        }
        if (mGoogleApiClient!!.isConnected) {
            startLocationUpdates()
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // 0 is PackageManager.PERMISSION_GRANTED. Without fine location permission nothing is
        // requested and nothing is reported.
        if (ActivityCompat.checkSelfPermission(
                context,
                "android.permission.ACCESS_FINE_LOCATION"
            ) == 0 && this.mGoogleApiClient != null && this.mLocationRequest != null
        ) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                this.mGoogleApiClient,
                this.mLocationRequest,
                this
            )
        }
    }

    private fun stopLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(
                this.context,
                "android.permission.ACCESS_FINE_LOCATION"
            ) == 0
        ) {
            // Passing this removes the listener registered in startLocationUpdates.
            LocationServices.FusedLocationApi.removeLocationUpdates(this.mGoogleApiClient, this)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onConnected(bundle: Bundle?) {
        // The last known location only fills an empty fix, so a reconnect keeps any newer update.
        // getLastLocation can return null, which leaves the coordinates as they were.
        if (mCurrentLocation == null) {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            getLocation()
        }
        startLocationUpdates()
    }

    override fun onConnectionSuspended(cause: Int) {
        // Reconnecting makes onConnected run again, which restarts updates.
        mGoogleApiClient!!.connect()
    }

    override fun onLocationChanged(location: Location) {
        mCurrentLocation = location
        getLocation()
    }

    fun onPause() {
        if (this.mGoogleApiClient!!.isConnected) {
            stopLocationUpdates()
        }
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.errorCode)
    }

    interface LocationReceived {
        fun getReceivedLocation(lat: Double, lng: Double)
    }

    override fun onPermissionGranted(requestCode: Int) {
        onStart()
    }

    fun onResume() {
        // After onStop disconnects, this reconnects, and updates start again from onConnected.
        if (mGoogleApiClient!!.isConnected) {
            startLocationUpdates()
        } else {
            mGoogleApiClient!!.connect()
        }
    }

    fun onStop() {
        mGoogleApiClient!!.disconnect()
    }

    companion object {
        private val UPDATE_INTERVAL_IN_MILLISECONDS: Long = 5000
        /**
         * Half the update interval: 5000 / 2 = 2500 ms.
         */
        private val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2
        private val TAG = "location-updates-sample"
    }
}
