// Stands in for the QuickBlox SDK (core): a response object that nests the entity a query returns.
package com.quickblox.core.model;

public interface QBEntityWrap<T> {
    T getEntity();
}
