// Stands in for the QuickBlox SDK (messages): the channel a device gets pushes through.
package com.quickblox.messages.model;

public enum QBNotificationChannel {
    GCM
}
