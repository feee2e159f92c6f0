// Stands in for the QuickBlox SDK (core): the method and parameters a REST query sends.
package com.quickblox.core.rest;

import com.quickblox.core.RestMethod;

import java.util.LinkedHashMap;
import java.util.Map;

public class RestRequest {
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    private RestMethod method = RestMethod.GET;

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public RestMethod getMethod() {
        return method;
    }

    public void setMethod(RestMethod method) {
        this.method = method;
    }
}
