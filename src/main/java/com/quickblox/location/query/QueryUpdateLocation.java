/*
 * PUT query for an existing location: it sends the same latitude, longitude and status as
 * creation, but getUrl also passes the location's id, so that id must be set.
 */
package com.quickblox.location.query;

import com.quickblox.core.RestMethod;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.location.model.QBLocation;

public class QueryUpdateLocation extends QueryBaseCreateUpdateLocation {

    public QueryUpdateLocation(QBLocation location) {
        super(location);
    }

    @Override
    protected void b(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.PUT);
    }

    @Override
    public String getUrl() {
        return a("geodata", location.getId());
    }
}
