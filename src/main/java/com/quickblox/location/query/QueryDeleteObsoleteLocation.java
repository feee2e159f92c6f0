/*
 * DELETE query for old locations: it holds no QBLocation, only a day count given at construction
 * and sent as the "days" parameter.
 */
package com.quickblox.location.query;

import com.quickblox.core.RestMethod;
import com.quickblox.core.query.JsonQuery;
import com.quickblox.core.rest.RestRequest;

import java.util.Map;

public class QueryDeleteObsoleteLocation extends JsonQuery<Void> {

    /**
     * Not checked; zero or negative counts are sent unchanged.
     */
    int days;

    public QueryDeleteObsoleteLocation(int days) {
        super();
        this.days = days;
    }

    @Override
    protected void b(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.DELETE);
    }

    @Override
    public String getUrl() {
        return a("geodata");
    }

    @Override
    protected void setParams(RestRequest restRequest) {
        Map<String, Object> params = restRequest.getParameters();

        a(params, "days", days);
    }
}
