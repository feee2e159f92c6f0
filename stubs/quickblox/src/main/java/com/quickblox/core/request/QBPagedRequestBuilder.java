// Stands in for the QuickBlox SDK (core): page and per_page of a paged request.
package com.quickblox.core.request;

import java.util.Map;

public class QBPagedRequestBuilder {
    private int page = 1;
    private int perPage = 10;

    public QBPagedRequestBuilder() {
    }

    public QBPagedRequestBuilder(int perPage, int page) {
        this.perPage = perPage;
        this.page = page;
    }

    public QBPagedRequestBuilder setPage(int page) {
        this.page = page;
        return this;
    }

    public QBPagedRequestBuilder setPerPage(int perPage) {
        this.perPage = perPage;
        return this;
    }

    public int getPage() {
        return page;
    }

    public int getPerPage() {
        return perPage;
    }

    /** Puts this builder's request parameters into a query's parameter map. */
    public void fillParams(Map<String, Object> params) {
        params.put("page", page);
        params.put("per_page", perPage);
    }
}
