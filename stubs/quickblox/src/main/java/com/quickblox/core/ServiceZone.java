// Stands in for the QuickBlox SDK (core): the zone whose endpoints QBSettings uses.
package com.quickblox.core;

public enum ServiceZone {
    PRODUCTION
}
