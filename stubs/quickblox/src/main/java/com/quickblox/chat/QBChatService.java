// Stands in for the QuickBlox SDK (chat): the device's chat connection to the in-memory service; deliveries on the main thread.
package com.quickblox.chat;

import android.os.Bundle;

import com.quickblox.backend.QBBackend;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.QBTask;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBChatService {
    private static QBChatService instance;

    private volatile QBUser user;
    private final Set<ConnectionListener> connectionListeners = new CopyOnWriteArraySet<>();
    private final Map<String, Set<QBChatDialogMessageListener>> dialogListeners = new ConcurrentHashMap<>();
    private final Set<String> joined = ConcurrentHashMap.newKeySet();
    private final QBIncomingMessagesManager incomingMessagesManager = new QBIncomingMessagesManager();
    private final QBSystemMessagesManager systemMessagesManager = new QBSystemMessagesManager();
    private final QBPrivacyListsManager privacyListsManager = new QBPrivacyListsManager();

    private final QBBackend.Connection connection = new QBBackend.Connection() {
        @Override
        public void onMessage(String dialogId, QBChatMessage message, Integer senderId) {
            // A group's messages reach only those who joined it; private ones carry their recipient.
            if (message.getRecipientId() == null && !joined.contains(dialogId)) return;
            QBBackend.post(() -> {
                Set<QBChatDialogMessageListener> listeners = dialogListeners.get(dialogId);
                if (listeners != null) {
                    for (QBChatDialogMessageListener l : listeners) l.processMessage(dialogId, message, senderId);
                }
                incomingMessagesManager.deliver(dialogId, message, senderId);
            });
        }

        @Override
        public void onSystemMessage(QBChatMessage message) {
            QBBackend.post(() -> systemMessagesManager.deliver(message));
        }
    };

    private QBChatService() {
        // A reset of the in-memory service drops this singleton's user, joined dialogs and all
        // listeners; the SDK's chat service has no such hook.
        QBBackend.get().onReset(() -> {
            user = null;
            joined.clear();
            dialogListeners.clear();
            connectionListeners.clear();
            incomingMessagesManager.clear();
            systemMessagesManager.clear();
            privacyListsManager.clear();
        });
    }

    public static synchronized QBChatService getInstance() {
        if (instance == null) instance = new QBChatService();
        return instance;
    }

    /** Logs the user (id or login, and password) into chat; the REST session becomes theirs too. */
    public void login(QBUser qbUser, QBEntityCallback<Void> callback) {
        QBTask.deliver(b -> {
            QBUser stored = QBBackend.get().chatLogin(qbUser, connection);
            stored.setPassword(qbUser.getPassword());
            if (user != null && !user.equals(stored)) joined.clear();
            user = stored;
            return null;
        }, new Bundle(), callback);
    }

    public void logout(QBEntityCallback<Void> callback) {
        QBTask.deliver(b -> {
            boolean wasLoggedIn = user != null;
            QBBackend.get().chatLogout(connection);
            user = null;
            joined.clear();
            if (wasLoggedIn) for (ConnectionListener l : connectionListeners) QBBackend.post(l::connectionClosed);
            return null;
        }, new Bundle(), callback);
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public QBUser getUser() {
        return user;
    }

    public QBIncomingMessagesManager getIncomingMessagesManager() {
        return user == null ? null : incomingMessagesManager;
    }

    public QBSystemMessagesManager getSystemMessagesManager() {
        return user == null ? null : systemMessagesManager;
    }

    public QBPrivacyListsManager getPrivacyListsManager() {
        return user == null ? null : privacyListsManager;
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null) connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    // Dialog-level chat, reached through QBChatDialog and routed by dialog id.

    public boolean isJoined(String dialogId) {
        return user != null && dialogId != null && joined.contains(dialogId);
    }

    public void join(QBChatDialog dialog, QBEntityCallback<Void> callback) {
        QBTask.deliver(b -> {
            QBUser me = user;
            if (me == null) throw new QBResponseException(401, "Chat is not logged in");
            QBBackend.get().getDialog(me.getId(), dialog.getDialogId());
            joined.add(dialog.getDialogId());
            return null;
        }, new Bundle(), callback);
    }

    public void leave(String dialogId) throws SmackException.NotConnectedException {
        if (user == null) throw new SmackException.NotConnectedException("Chat is not logged in");
        joined.remove(dialogId);
    }

    public void send(QBChatDialog dialog, QBChatMessage message) throws SmackException.NotConnectedException {
        QBUser me = user;
        if (me == null) throw new SmackException.NotConnectedException("Chat is not logged in");
        if (dialog.getType() != QBDialogType.PRIVATE && !isJoined(dialog.getDialogId())) {
            throw new SmackException.NotConnectedException("Join the dialog before sending to it");
        }
        try {
            QBBackend.get().sendMessage(me.getId(), dialog.getDialogId(), message);
        } catch (QBResponseException e) {
            throw new SmackException.NotConnectedException(e.getMessage());
        }
    }

    public void addMessageListener(String dialogId, QBChatDialogMessageListener listener) {
        if (dialogId != null && listener != null) {
            dialogListeners.computeIfAbsent(dialogId, k -> new CopyOnWriteArraySet<>()).add(listener);
        }
    }

    public void removeMessageListener(String dialogId, QBChatDialogMessageListener listener) {
        Set<QBChatDialogMessageListener> listeners = dialogId == null ? null : dialogListeners.get(dialogId);
        if (listeners != null) listeners.remove(listener);
    }
}
