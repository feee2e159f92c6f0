// Stands in for the QuickBlox SDK (messages): the push environment of a subscription or event.
package com.quickblox.messages.model;

public enum QBEnvironment {
    DEVELOPMENT, PRODUCTION
}
