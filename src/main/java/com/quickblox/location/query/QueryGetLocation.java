/*
 * GET query for one location by the id of the QBLocation given; the response is parsed with
 * QBLocationWrap, the same wrapper create and update use.
 */
package com.quickblox.location.query;

import com.quickblox.core.RestMethod;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.model.QBLocationWrap;

public class QueryGetLocation extends QueryBaseLocation<QBLocation> {

    public QueryGetLocation(QBLocation location) {
        super(location);
        getParser().setDeserializer(QBLocationWrap.class);
    }

    @Override
    protected void b(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.GET);
    }

    @Override
    public String getUrl() {
        return a("geodata", location.getId());
    }
}
