// Stand-in for Play services' FusedLocationProviderClient: answers from Android's LocationManager.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Activity activity) {
        context = activity.getApplicationContext();
    }

    public Task<Location> getLastLocation() {
        // The task is already complete, holding LocationManager's newest last-known fix; the
        // library's task completes later with the fused provider's fix.
        return Tasks.forResult(lastLocation(context));
    }

    /** The newest last-known fix of any provider, or null (also without the location permission). */
    static Location lastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
