/*
 * Wrapper matching a JSON object whose "geo_datum" key holds one location; getEntity and
 * getLocation return that same field, and toString embeds the location's own string form.
 */
package com.quickblox.location.model;

import com.google.gson.annotations.SerializedName;
import com.quickblox.core.model.QBEntityWrap;

public class QBLocationWrap implements QBEntityWrap<QBLocation> {

    @SerializedName("geo_datum")
    QBLocation location;

    @Override
    public QBLocation getEntity() {
        return location;
    }

    public QBLocation getLocation() {
        return location;
    }

    public void setLocation(QBLocation location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "QBLocationWrap{" +
                "location=" + location +
                '}';
    }
}
