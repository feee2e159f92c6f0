// Stand-in for Play services' PlaceAutocomplete: opens PlaceAutocompleteActivity and reads back the place it returns.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public final class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = 2;

    static final String NAME = "place_name", ADDRESS = "place_address", LAT = "place_lat", LNG = "place_lng";

    private PlaceAutocomplete() {
    }

    public static Place getPlace(Context context, Intent data) {
        return new Place(data.getStringExtra(NAME), data.getStringExtra(ADDRESS),
                new LatLng(data.getDoubleExtra(LAT, 0), data.getDoubleExtra(LNG, 0)));
    }

    /** The picker never fails, so this is only the generic error. */
    public static Status getStatus(Context context, Intent data) {
        // Reads nothing from the intent, unlike the library, which returns the status the picker
        // sent back.
        return new Status(13, "Place autocomplete failed");
    }

    public static class IntentBuilder {
        /**
         * The mode is ignored; both modes open the same picker screen.
         */
        public IntentBuilder(int mode) {
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(activity, PlaceAutocompleteActivity.class);
        }
    }
}
