/*
 * Create-location query that also sends push notification settings: after the base latitude,
 * longitude and status it adds the message, environment and radius, all fixed at construction.
 */
package com.quickblox.location.query;

import com.quickblox.core.helper.Base64Helper;
import com.quickblox.core.rest.RestRequest;
import com.quickblox.location.model.QBEnvironment;
import com.quickblox.location.model.QBLocation;

import java.util.Map;

public class QueryCreateLocationWithNotfy extends QueryCreateLocation {

    private final String pushText;
    private final QBEnvironment environment;
    private final float radius;

    public QueryCreateLocationWithNotfy(QBLocation location, String pushText, QBEnvironment environment, float radius) {
        super(location);
        this.pushText = pushText;
        this.environment = environment;
        this.radius = radius;
    }

    @Override
    protected void setParams(RestRequest restRequest) {
        // Runs first so the base geo_data values are already in the map when the push fields are
        // added.
        super.setParams(restRequest);

        Map<String, Object> params = restRequest.getParameters();

        // The text goes through Base64Helper.encode; environment is sent as its toString value and
        // radius as the raw float.
        params.put("geo_data[push_message]", Base64Helper.encode(pushText));
        params.put("geo_data[push_environment]", environment.toString());
        params.put("geo_data[radius]", radius);
    }
}
