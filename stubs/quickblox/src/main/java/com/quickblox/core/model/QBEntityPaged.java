// Stands in for the QuickBlox SDK (core): one page of a list response, with its paging fields.
package com.quickblox.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public abstract class QBEntityPaged<T> implements QBEntityWrap<ArrayList<T>> {
    @SerializedName("current_page")
    private Integer currentPage;
    @SerializedName("per_page")
    private Integer perPage;
    @SerializedName("total_entries")
    private Integer totalEntries;

    @Override
    public abstract ArrayList<T> getEntity();

    public Integer getCurrentPage() {
        return currentPage;
    }

    public Integer getPerPage() {
        return perPage;
    }

    public Integer getTotalEntries() {
        return totalEntries;
    }
}
