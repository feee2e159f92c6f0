/*
 * Generic base for location queries that keeps the QBLocation a request is about, open to
 * subclasses through the protected field and to callers through accessors.
 */
package com.quickblox.location.query;

import com.quickblox.core.query.JsonQuery;
import com.quickblox.location.model.QBLocation;

public class QueryBaseLocation<T> extends JsonQuery<T> {

    protected QBLocation location;

    public QueryBaseLocation(QBLocation location) {
        this.location= location;
        setOriginalObject(location);
    }

    public QBLocation getLocation() {
        return location;
    }

    public void setLocation(QBLocation location) {
        this.location = location;
    }
}
