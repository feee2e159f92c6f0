// Stands in for the QuickBlox UI kit: the preview of a link in a message (this adapter shows none).
package com.quickblox.ui.kit.chatmessage.adapter.models;

public class QBLinkPreview {
}
