// Stands in for the QuickBlox SDK (messages): the device a push subscription belongs to.
package com.quickblox.messages.model;

import java.io.Serializable;

public class QBDevice implements Serializable {
    private final String id;

    public QBDevice(String id) {
        this.id = id;
    }

    /** The device's udid. */
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "QBDevice{id='" + id + "'}";
    }
}
