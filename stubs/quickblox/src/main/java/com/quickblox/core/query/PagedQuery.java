// Stands in for the QuickBlox SDK (core): a REST query answering one page of a list.
package com.quickblox.core.query;

import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.rest.RestRequest;

import java.util.ArrayList;

public class PagedQuery<T> extends JsonQuery<ArrayList<T>> {
    /** The request builder whose filters and paging are sent. */
    protected QBPagedRequestBuilder j;

    @Override
    protected void setParams(RestRequest restRequest) {
        if (j != null) j.fillParams(restRequest.getParameters());
    }
}
