package com.norvezo.wya.main.event_bus

import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.location.LocationSettingsResult

/**
 * Carries the pending location-settings check; the screen that receives it sets its callback.
 */
class LocationPendingResult(val result: PendingResult<LocationSettingsResult>)
