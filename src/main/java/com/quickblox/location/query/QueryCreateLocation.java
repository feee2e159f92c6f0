/*
 * POST query for a new location; parameters and response parsing come from the create and update
 * base, and getUrl uses "geodata" alone.
 */
package com.quickblox.location.query;

import com.quickblox.core.RestMethod;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.location.model.QBLocation;

public class QueryCreateLocation extends QueryBaseCreateUpdateLocation {

    private boolean notifyNearEnabled;

    public QueryCreateLocation(QBLocation location) {
        super(location);
    }

    @Override
    protected void b(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.POST);
    }

    @Override
    public String getUrl() {
        return a("geodata");
    }
}
