// Stands in for the QuickBlox UI kit: the kinds of link found in a message's text.
package com.quickblox.ui.kit.chatmessage.adapter.utils;

public class QBMessageTextClickMovement {
    public enum QBLinkType {
        PHONE, WEB_URL, EMAIL_ADDRESS, NONE
    }
}
