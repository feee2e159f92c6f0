/*
 * GET query that searches locations with parameters set in a QBLocationRequestBuilder; the
 * response is parsed as QBLocationPaged, whose getEntity unwraps each item into a QBLocation list.
 */
package com.quickblox.location.query;

import com.quickblox.core.RestMethod;
import com.quickblox.core.query.PagedQuery;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.model.QBLocationPaged;
import com.quickblox.location.request.QBLocationRequestBuilder;

public class QueryGetLocations extends PagedQuery<QBLocation> {

    public QueryGetLocations(QBLocationRequestBuilder requestBuilder) {
        super();
        j = requestBuilder;
        getParser().setDeserializer(QBLocationPaged.class);
    }

    @Override
    protected void b(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.GET);
    }

    @Override
    public String getUrl() {
        return a("geodata", "find");
    }
}
