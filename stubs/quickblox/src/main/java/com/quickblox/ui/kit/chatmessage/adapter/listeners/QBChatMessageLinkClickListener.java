// Stands in for the QuickBlox UI kit: a tap on a link in a message's text, or a long press on the text.
package com.quickblox.ui.kit.chatmessage.adapter.listeners;

import com.quickblox.ui.kit.chatmessage.adapter.utils.QBMessageTextClickMovement;

public interface QBChatMessageLinkClickListener {
    void onLinkClicked(String linkText, QBMessageTextClickMovement.QBLinkType linkType, int positionInAdapter);

    void onLongClick(String text, int positionInAdapter);
}
