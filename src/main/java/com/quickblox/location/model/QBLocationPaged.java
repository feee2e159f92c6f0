/*
 * Page of location results parsed from JSON: the "items" array holds wrappers, and getEntity
 * unwraps each into a QBLocation list in the same order.
 */
package com.quickblox.location.model;

import com.google.gson.annotations.SerializedName;
import com.quickblox.core.model.QBEntityPaged;

import java.util.ArrayList;

public class QBLocationPaged extends QBEntityPaged<QBLocation> {

    @SerializedName("items")
    private ArrayList<QBLocationWrap> items;

    @Override
    public ArrayList<QBLocation> getEntity() {
        // A new list is built on every call; if items was never set, the loop throws
        // NullPointerException.
        ArrayList<QBLocation> locationArrayList = new ArrayList<QBLocation>();

        for (QBLocationWrap l : items) {
            locationArrayList.add(l.getEntity());
        }
        
        return locationArrayList;
    }

    public ArrayList<QBLocationWrap> getItems() {
        return items;
    }

    public void setItems(ArrayList<QBLocationWrap> items) {
        this.items = items;
    }
}
