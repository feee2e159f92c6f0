// Stands in for the QuickBlox UI kit: a tap on a message's attachment.
package com.quickblox.ui.kit.chatmessage.adapter.listeners;

import com.quickblox.chat.model.QBAttachment;

public interface QBChatAttachClickListener {
    void onLinkClicked(QBAttachment attachment, int positionInAdapter);
}
