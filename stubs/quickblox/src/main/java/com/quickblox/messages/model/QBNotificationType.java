// Stands in for the QuickBlox SDK (messages): how an event is sent.
package com.quickblox.messages.model;

public enum QBNotificationType {
    PUSH
}
