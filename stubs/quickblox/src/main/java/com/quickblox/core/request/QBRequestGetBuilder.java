// Stands in for the QuickBlox SDK (core): skip, limit and sort of a list request.
package com.quickblox.core.request;

public class QBRequestGetBuilder {
    private int skip;
    private int limit = 100;
    private String sortField;
    private boolean sortAsc;

    public QBRequestGetBuilder setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public QBRequestGetBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }

    public QBRequestGetBuilder sortAsc(String field) {
        sortField = field;
        sortAsc = true;
        return this;
    }

    public QBRequestGetBuilder sortDesc(String field) {
        sortField = field;
        sortAsc = false;
        return this;
    }

    public String getSortField() {
        return sortField;
    }

    public boolean isSortAsc() {
        return sortAsc;
    }
}
