package com.quickblox.location;

import android.os.Bundle;

import com.quickblox.auth.session.BaseService;
import com.quickblox.core.server.Performer;
import com.quickblox.location.model.QBEnvironment;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.query.QueryCreateLocation;
import com.quickblox.location.query.QueryCreateLocationWithNotfy;
import com.quickblox.location.query.QueryDeleteLocation;
import com.quickblox.location.query.QueryDeleteObsoleteLocation;
import com.quickblox.location.query.QueryGetLocation;
import com.quickblox.location.query.QueryGetLocations;
import com.quickblox.location.query.QueryUpdateLocation;
import com.quickblox.location.request.QBLocationRequestBuilder;

import java.util.ArrayList;

/**
 * Deprecated. Each method only builds and returns a query object; nothing is sent until the
 * returned Performer is run.
 */
@Deprecated
public class QBLocations extends BaseService {

    /**
     * Create location.
     *
     * @param location QBLocation object
     * @return QBLocation object
     */
    public static Performer<QBLocation> createLocation(QBLocation location) {
        return new QueryCreateLocation(location);
    }

    /**
     * Create location with PUSH notification by location.
     *
     * @param location      QBLocation object
     * @param messageToPush Text of push notification
     * @param environment   Environment of push notification
     * @param radius        Radius in meter
     * @return QBLocation object
     */
    public static Performer<QBLocation> createLocation(QBLocation location, String messageToPush, QBEnvironment environment, float radius) {
        // The push text, environment and radius (in meters) are sent together with the location's
        // latitude, longitude and status.
        return new QueryCreateLocationWithNotfy(location, messageToPush, environment, radius);
    }

    /**
     * Delete location by identifier.
     *
     * @param id Identifier of location
     * @return Void
     */
    public static Performer<Void> deleteLocation(int id) {
        // A bare QBLocation with only the id set is enough, because QueryDeleteLocation reads only
        // the id, to build its URL.
        QBLocation location = new QBLocation();
        location.setId(id);

        return deleteLocation(location);
    }

    /**
     * Delete location.
     *
     * @param location QBLocation object
     */
    public static Performer<Void> deleteLocation(QBLocation location) {
        return new QueryDeleteLocation(location);
    }

    /**
     * Delete all locations older than N days.
     *
     * @param olderThanDays Days for deleting location from now.
     * @return Void
     */
    public static Performer<Void> deleteObsoleteLocations(int olderThanDays) {
        // Not tied to one location: the day count is sent as a parameter on a DELETE to the whole
        // geodata collection.
        return new QueryDeleteObsoleteLocation(olderThanDays);
    }

    /**
     * Get location by identifier.
     *
     * @param id Identifier of location
     * @return QBLocation object
     */
    public static Performer<QBLocation> getLocation(int id) {
        // Only the id is needed here, because QueryGetLocation builds its URL from the id alone.
        QBLocation location = new QBLocation(id);

        return new QueryGetLocation(location);
    }

    /**
     * Get location.
     *
     * @param location QBLocation object
     * @return QBLocation object
     */
    public static Performer<QBLocation> getLocation(QBLocation location) {
        return new QueryGetLocation(location);
    }

    /**
     * Get locations from location API. Search params may be set in QBLocationRequestBuilder.
     *
     * @param requestBuilder QBLocationRequestBuilder object
     * @return list of QBLocation objects
     */
    public static Performer<ArrayList<QBLocation>> getLocations(QBLocationRequestBuilder requestBuilder) {
        return new QueryGetLocations(requestBuilder);
    }

    /**
     * Same as getLocations(requestBuilder), except the bundle is attached to the query before it
     * is returned.
     */
    public static Performer<ArrayList<QBLocation>> getLocations(QBLocationRequestBuilder requestBuilder, Bundle bundle) {
        QueryGetLocations r = new QueryGetLocations(requestBuilder);
        r.setBundle(bundle);
        return r;
    }

    /**
     * Update location.
     *
     * @param location QBLocation object
     */
    public static Performer<QBLocation> updateLocation(QBLocation location) {
        // The location must already carry its id, because the update URL is built from it.
        return new QueryUpdateLocation(location);
    }
}
