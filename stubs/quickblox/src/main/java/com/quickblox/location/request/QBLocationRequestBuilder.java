// Stands in for the QuickBlox SDK (location): the filters and paging of a geodata search.
package com.quickblox.location.request;

import com.quickblox.core.request.QBPagedRequestBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class QBLocationRequestBuilder extends QBPagedRequestBuilder {
    private final Map<String, Object> rules = new LinkedHashMap<>();

    public QBLocationRequestBuilder setUserId(int userId) {
        rules.put("user.id", userId);
        return this;
    }

    public QBLocationRequestBuilder setStatus(String status) {
        rules.put("status", status);
        return this;
    }

    /** Only points that have a status. */
    public QBLocationRequestBuilder setHasStatus() {
        rules.put("has_status", 1);
        return this;
    }

    /** Only each user's latest point. */
    public QBLocationRequestBuilder setLastOnly() {
        rules.put("last_only", 1);
        return this;
    }

    /** Only points within radiusKm kilometres of the place, nearest first. */
    public QBLocationRequestBuilder setRadius(double latitude, double longitude, double radiusKm) {
        rules.put("radius", latitude + ";" + longitude + ";" + radiusKm);
        return this;
    }

    /** Only points within the box from its south-west to its north-east corner. */
    public QBLocationRequestBuilder setGeoRect(double swLatitude, double swLongitude, double neLatitude, double neLongitude) {
        rules.put("geo_rect", swLatitude + ";" + swLongitude + ";" + neLatitude + ";" + neLongitude);
        return this;
    }

    @Override
    public void fillParams(Map<String, Object> params) {
        super.fillParams(params);
        params.putAll(rules);
    }
}
