// Stands in for the QuickBlox SDK (chat): system messages from one chat user to another (not kept in history).
package com.quickblox.chat;

import com.quickblox.backend.QBBackend;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.SmackException;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBSystemMessagesManager {
    private final Set<QBSystemMessageListener> listeners = new CopyOnWriteArraySet<>();

    public void addSystemMessageListener(QBSystemMessageListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeSystemMessageListener(QBSystemMessageListener listener) {
        listeners.remove(listener);
    }

    /** Sends to the message's recipientId. */
    public void sendSystemMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        QBUser me = QBChatService.getInstance().getUser();
        if (me == null) throw new SmackException.NotConnectedException("Chat is not logged in");
        message.setSenderId(me.getId());
        try {
            QBBackend.get().sendSystemMessage(me.getId(), message);
        } catch (QBResponseException e) {
            throw new SmackException.NotConnectedException(e.getMessage());
        }
    }

    void deliver(QBChatMessage message) {
        for (QBSystemMessageListener l : listeners) l.processMessage(message);
    }

    void clear() {
        listeners.clear();
    }
}
