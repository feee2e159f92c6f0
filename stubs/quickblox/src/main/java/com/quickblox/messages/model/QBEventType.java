// Stands in for the QuickBlox SDK (messages): when an event is sent.
package com.quickblox.messages.model;

public enum QBEventType {
    ONE_SHOT
}
