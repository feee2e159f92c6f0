// Stands in for the QuickBlox SDK (location): the push environment of a location's nearby push.
package com.quickblox.location.model;

public enum QBEnvironment {
    DEVELOPMENT, PRODUCTION;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
