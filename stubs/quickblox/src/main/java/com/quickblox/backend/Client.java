// Stands in for another person's QuickBlox app: a test acts as another chat user through the in-memory service.
package com.quickblox.backend;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.utils.DialogUtils;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A user logged into chat elsewhere (from {@link QBBackend#logIn}). It records what reaches it:
 * chat and system messages, pushes, calls rung to it and what the other side of a call did.
 */
public final class Client implements QBBackend.Connection {
    private final QBBackend backend;
    public final QBUser user;
    public final List<QBChatMessage> messages = new CopyOnWriteArrayList<>();
    public final List<QBChatMessage> systemMessages = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> pushes = new CopyOnWriteArrayList<>();
    public final List<QBRTCSession> calls = new CopyOnWriteArrayList<>();
    /** Call events as "accept 3", "reject 3", "hangup 3", "notanswered 3", "closed" (3 being who). */
    public final List<String> callEvents = new CopyOnWriteArrayList<>();

    Client(QBBackend backend, QBUser user) {
        this.backend = backend;
        this.user = user;
    }

    /** The private dialog with that user, made if there is none yet. */
    public QBChatDialog privateDialogWith(int userId) throws QBResponseException {
        return backend.createDialog(user.getId(), DialogUtils.buildPrivateDialog(userId));
    }

    public QBChatDialog createGroupDialog(String name, Collection<Integer> occupantIds) throws QBResponseException {
        return backend.createDialog(user.getId(), DialogUtils.buildDialog(name, QBDialogType.GROUP, new java.util.ArrayList<>(occupantIds)));
    }

    /** Sends a text saved to history, as the app does. */
    public QBChatMessage sendMessage(String dialogId, String body) throws QBResponseException {
        QBChatMessage message = new QBChatMessage();
        message.setBody(body);
        message.setSaveToHistory(true);
        message.setMarkable(true);
        return sendMessage(dialogId, message);
    }

    public QBChatMessage sendMessage(String dialogId, QBChatMessage message) throws QBResponseException {
        backend.sendMessage(user.getId(), dialogId, message);
        return message;
    }

    public QBChatMessage sendPrivateMessage(int toUserId, String body) throws QBResponseException {
        return sendMessage(privateDialogWith(toUserId).getDialogId(), body);
    }

    /** Sends to the message's recipientId. */
    public void sendSystemMessage(QBChatMessage message) throws QBResponseException {
        backend.sendSystemMessage(user.getId(), message);
    }

    public QBEvent sendPush(Collection<Integer> userIds, String message) throws QBResponseException {
        QBEvent event = new QBEvent();
        event.setUserIds(new StringifyArrayList<>(userIds));
        event.setMessage(message);
        return backend.createEvent(user.getId(), event);
    }

    /** Rings the user with a video call. */
    public QBRTCSession call(int userId) {
        QBRTCSession session = new QBRTCSession(backend.newId(), user.getId(), Collections.singletonList(userId),
                QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO);
        backend.startCall(session);
        return session;
    }

    public void accept(QBRTCSession session) {
        backend.answerCall(session, user.getId(), QBBackend.CALL_ACCEPT, null);
    }

    public void reject(QBRTCSession session) {
        backend.answerCall(session, user.getId(), QBBackend.CALL_REJECT, null);
    }

    public void hangUp(QBRTCSession session) {
        backend.answerCall(session, user.getId(), QBBackend.CALL_HANG_UP, null);
    }

    public void logOut() {
        backend.logOut(this);
    }

    @Override
    public void onMessage(String dialogId, QBChatMessage message, Integer senderId) {
        messages.add(message);
    }

    @Override
    public void onSystemMessage(QBChatMessage message) {
        systemMessages.add(message);
    }

    void onCall(String event, QBRTCSession session, Integer from) {
        if (QBBackend.CALL_NEW.equals(event)) calls.add(session);
        else callEvents.add(QBBackend.CALL_CLOSED.equals(event) ? event : event + " " + from);
    }
}
