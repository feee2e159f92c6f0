// Stands in for the QuickBlox SDK (chat): listeners for the messages of every dialog of the chat user.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBIncomingMessagesManager {
    private final Set<QBChatDialogMessageListener> listeners = new CopyOnWriteArraySet<>();

    public void addDialogMessageListener(QBChatDialogMessageListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeDialogMessageListrener(QBChatDialogMessageListener listener) {
        listeners.remove(listener);
    }

    void deliver(String dialogId, QBChatMessage message, Integer senderId) {
        for (QBChatDialogMessageListener l : listeners) l.processMessage(dialogId, message, senderId);
    }

    void clear() {
        listeners.clear();
    }
}
