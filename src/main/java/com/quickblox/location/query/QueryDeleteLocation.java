/*
 * DELETE query for one location, chosen by the id of the QBLocation given.
 */
package com.quickblox.location.query;

import com.quickblox.core.RestMethod;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.location.model.QBLocation;

public class QueryDeleteLocation extends QueryBaseLocation<Void> {

    public QueryDeleteLocation(QBLocation location) {
        super(location);
    }

    @Override
    protected void b(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.DELETE);
    }

    @Override
    public String getUrl() {
        // Only the id is read, so a QBLocation holding just an id, as
        // QBLocations.deleteLocation(int) builds, is enough.
        return a("geodata", location.getId());
    }
}
