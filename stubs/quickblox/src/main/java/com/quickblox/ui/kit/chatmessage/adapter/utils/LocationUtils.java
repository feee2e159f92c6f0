// Stands in for the QuickBlox UI kit: the JSON a location attachment carries.
package com.quickblox.ui.kit.chatmessage.adapter.utils;

import android.support.v4.util.Pair;

import com.google.gson.JsonObject;

public class LocationUtils {
    /** {"lat": …, "lng": …} from ("lat", latitude) and ("lng", longitude). */
    public static String generateLocationJson(Pair<String, Double> latitude, Pair<String, Double> longitude) {
        JsonObject json = new JsonObject();
        json.addProperty(latitude.first, latitude.second);
        json.addProperty(longitude.first, longitude.second);
        return json.toString();
    }
}
