/*
 * The service's work runs in three steps. onCreate opens its own socket and builds and connects
 * the location client. onStartCommand puts the service in the foreground. onConnected checks the
 * settings, forwards the last known fix and starts updates. Two fields are shared between the
 * callbacks: isUpdating guards against asking for updates twice, and lastLocation keeps the newest
 * fix so EmitSaveLocation can resend it. onDestroy undoes each registration made in onCreate.
 */
package com.norvezo.wya.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.norvezo.wya.R
import com.norvezo.wya.api.APIConstant
import com.norvezo.wya.main.event_bus.EmitSaveLocation
import com.norvezo.wya.main.event_bus.EventIntent
import com.norvezo.wya.main.event_bus.EventLocation
import com.norvezo.wya.main.event_bus.LocationPendingResult
import com.norvezo.wya.utils.PrefrenceHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

/**
 * Shares the device's location while it runs, in the foreground: each fix is posted as an
 * EventLocation for the screens and saved on the socket (saveLocation), whose server tells the
 * observers with succesSaveLocation. On connecting it posts the location-settings check as a
 * LocationPendingResult; a screen that finds the settings fine posts EventIntent(isLocationUpdate),
 * which (re)starts the updates. EmitSaveLocation saves the last fix again at once.
 */
class BackgroundLocationService : Service(), GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Built in onCreate. Every later callback relies on it being set, hence the !! uses.
     */
    private var googleApiClient: GoogleApiClient? = null
    private var locationRequest: LocationRequest? = null
    private var socket: Socket? = null
    private var lastLocation: Location? = null
    /**
     * True only between a successful requestLocationUpdates and a suspension. onDestroy reads it
     * to decide whether updates must be removed.
     */
    private var isUpdating = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Registration must come before any screen posts EventIntent or EmitSaveLocation, or those
        // events are not delivered here.
        EventBus.getDefault().register(this)

        val opts = IO.Options()
        // A connection of its own, so the screens' sockets to the same host are not disturbed.
        opts.forceNew = true
        // The access token is read once, when the service is created, so a token stored later
        // reaches the socket only through a new service instance.
        opts.query = "x-auth-token=" + PrefrenceHelper(this).getValueString("access_token") + "&version=v2"
        socket = IO.socket(APIConstant.SOCKET_URL, opts)
        socket!!.connect()

        locationRequest = LocationRequest()
        // With UPDATE_INTERVAL at 10000 ms, fixes are wanted every 10 s. The next line lets them
        // arrive as often as every 5000 ms.
        locationRequest!!.interval = UPDATE_INTERVAL
        locationRequest!!.fastestInterval = UPDATE_INTERVAL / 2
        googleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build()
        // Connecting is asynchronous: onConnected or onConnectionFailed follows later.
        googleApiClient!!.connect()
    }

    // Every startForegroundService call must be answered with startForeground.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification channels exist only from Android O (API 26) on. Older versions ignore the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.family_location_sharing), NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.family_location_sharing))
                .setOngoing(true)
                .build()
        startForeground(NOTIFICATION_ID, notification)
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which is harmless here because it is never read.
        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    override fun onConnected(bundle: Bundle?) {
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest!!)
        builder.setAlwaysShow(true)
        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        // The pending settings result is handed to whichever screen subscribes, since a service
        // cannot show the settings dialog itself.
        EventBus.getDefault().post(LocationPendingResult(result))
        if (isPermissionGranted()) {
            // getLastLocation returns null when no fix is known yet, hence the null check before
            // forwarding it.
            val location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
            if (location != null) onLocationChanged(location)
        }
        // This is called even without permission, because startLocationUpdates checks again and
        // does nothing. A later EventIntent retries it.
        startLocationUpdates()
    }

    override fun onConnectionSuspended(cause: Int) {
        // Clearing the flag lets the onConnected that follows the reconnect request updates again.
        isUpdating = false
        googleApiClient!!.connect()
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        Log.i(TAG, "Connection failed: " + result.errorCode)
    }

    override fun onLocationChanged(location: Location) {
        // Stored before anything else so that EmitSaveLocation always resends the newest fix.
        lastLocation = location
        val event = EventLocation()
        event.setLocation(location)
        EventBus.getDefault().post(event)
        saveLocation(location)
    }

    @Subscribe
    fun onEvent(event: EventIntent) {
        // This does nothing while updates already run or the client is not connected.
        if (event.isLocationUpdate) startLocationUpdates()
    }

    @Subscribe
    fun onEvent(event: EmitSaveLocation) {
        // Before the first fix, lastLocation is null and nothing is emitted.
        if (lastLocation != null) saveLocation(lastLocation!!)
    }

    private fun saveLocation(location: Location) {
        val data = JSONObject()
        data.put("latitude", location.latitude)
        data.put("longitude", location.longitude)
        // The payload is {latitude, longitude} in degrees, sent as EVENT_SAVE_LOCATION.
        socket?.emit(APIConstant.EVENT_SAVE_LOCATION, data)
    }

    private fun isPermissionGranted(): Boolean =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // All four conditions must hold: updates not yet requested, fine-location permission
        // granted, and a client that exists and is connected.
        if (!isUpdating && isPermissionGranted() && googleApiClient != null && googleApiClient!!.isConnected) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)
            isUpdating = true
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // Updates are removed only if they were requested, as isUpdating records.
        if (isUpdating) LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this)
        googleApiClient?.disconnect()
        socket?.disconnect()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "BackgroundLocation"
        private const val CHANNEL_ID = "location_sharing"
        private const val NOTIFICATION_ID = 7
        /**
         * 10000 ms is 10 seconds between wanted fixes.
         */
        private const val UPDATE_INTERVAL: Long = 10000
    }
}
