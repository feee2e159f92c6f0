// Stands in for the QuickBlox SDK (core): the HTTP methods of a REST query.
package com.quickblox.core;

public enum RestMethod {
    GET, POST, PUT, DELETE
}
