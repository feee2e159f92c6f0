// Stands in for the QuickBlox SDK (video calls): makes the device's call sessions and reports theirs to callbacks, on the main thread.
package com.quickblox.videochat.webrtc;

import android.content.Context;

import com.quickblox.backend.QBBackend;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBRTCClient {
    private static QBRTCClient instance;

    private final Set<QBRTCClientSessionCallbacks> callbacks = new CopyOnWriteArraySet<>();
    private volatile boolean processingCalls;

    private QBRTCClient() {
        QBBackend.get().setCallSink(this::onCallEvent);
        QBBackend.get().onReset(() -> {
            callbacks.clear();
            processingCalls = false;
        });
    }

    public static synchronized QBRTCClient getInstance(Context context) {
        if (QBBackend.get().getContext() == null) QBBackend.get().setContext(context.getApplicationContext());
        if (instance == null) instance = new QBRTCClient();
        return instance;
    }

    /** A new session from the chat's user to the opponents; startCall rings them. */
    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents, QBRTCTypes.QBConferenceType type) {
        QBUser me = QBChatService.getInstance().getUser();
        return new QBRTCSession(QBBackend.get().newId(), me == null ? null : me.getId(), opponents, type);
    }

    public void addSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
        callbacks.add(listener);
    }

    public void removeSessionsCallbacksListener(QBRTCClientSessionCallbacks listener) {
        callbacks.remove(listener);
    }

    /** From now on, calls and their answers reach the callbacks. */
    public void prepareToProcessCalls() {
        processingCalls = true;
    }

    public void destroy() {
        processingCalls = false;
    }

    private void onCallEvent(String event, QBRTCSession session, Integer userId, Map<String, String> info) {
        if (!processingCalls) return;
        QBBackend.post(() -> {
            for (QBRTCClientSessionCallbacks c : callbacks) {
                switch (event) {
                    case QBBackend.CALL_NEW:
                        c.onReceiveNewSession(session);
                        break;
                    case QBBackend.CALL_ACCEPT:
                        c.onCallAcceptByUser(session, userId, info);
                        break;
                    case QBBackend.CALL_REJECT:
                        c.onCallRejectByUser(session, userId, info);
                        break;
                    case QBBackend.CALL_HANG_UP:
                        c.onReceiveHangUpFromUser(session, userId, info);
                        break;
                    case QBBackend.CALL_NOT_ANSWERED:
                        c.onUserNotAnswer(session, userId);
                        break;
                    default:
                        c.onSessionStartClose(session);
                        c.onSessionClosed(session);
                }
            }
        });
    }
}
