// Stand-in for Play services' LocationServices: fused location from Android's LocationManager; settings always succeed.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final SettingsApi SettingsApi = new SettingsApi() {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            // Always SUCCESS here, whatever the request or the device's settings; the library can
            // also answer RESOLUTION_REQUIRED or SETTINGS_CHANGE_UNAVAILABLE.
            return new PendingResult<>(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS)));
        }
    };

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return FusedLocationProviderClient.lastLocation(client.getContext());
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            LocationManager manager = manager(client);
            for (String provider : manager.getAllProviders()) {
                if (provider.equals(LocationManager.PASSIVE_PROVIDER)) continue;
                // Every non-passive provider is asked at the fastest interval with no minimum
                // distance, so the request's own interval goes unused; the library fuses its
                // sources and delivers at the requested interval.
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, forward, Looper.getMainLooper());
            }
            registered.put(listener, forward);
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = registered.remove(listener);
            if (forward != null) manager(client).removeUpdates(forward);
        }

        private LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
