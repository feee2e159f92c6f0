// Stands in for the QuickBlox SDK (chat): receives system messages, on the main thread.
package com.quickblox.chat.listeners;

import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.model.QBChatMessage;

public interface QBSystemMessageListener {
    void processMessage(QBChatMessage message);

    void processError(QBChatException e, QBChatMessage message);
}
