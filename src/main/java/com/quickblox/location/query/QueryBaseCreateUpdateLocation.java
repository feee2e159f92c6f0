/*
 * Base for create and update queries: it parses responses with QBLocationWrap and writes the
 * location's latitude, longitude and status as geo_data parameters.
 */
package com.quickblox.location.query;

import com.quickblox.core.rest.RestRequest;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.model.QBLocationWrap;

import java.util.Map;

public class QueryBaseCreateUpdateLocation extends QueryBaseLocation<QBLocation> {

    public QueryBaseCreateUpdateLocation(QBLocation location) {
        super(location);
        getParser().setDeserializer(QBLocationWrap.class);
    }

    @Override
    protected void setParams(RestRequest restRequest) {
        // Values go into the request's own parameter map, so a subclass can append more after
        // calling this.
        Map<String, Object> params = restRequest.getParameters();

        a(params, "geo_data[latitude]", location.getLatitude());
        a(params, "geo_data[longitude]", location.getLongitude());
        a(params, "geo_data[status]", location.getStatus());
    }
}
