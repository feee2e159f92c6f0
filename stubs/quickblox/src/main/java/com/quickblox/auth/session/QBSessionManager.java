// Stands in for the QuickBlox SDK (auth): the current REST session and its listeners (called on the main thread).
package com.quickblox.auth.session;

import com.quickblox.backend.QBBackend;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBSessionManager {
    public interface QBSessionListener {
        void onSessionCreated(QBSession session);

        void onSessionUpdated(QBSessionParameters parameters);

        void onSessionRestored(QBSession session);

        void onSessionDeleted();

        void onSessionExpired();

        void onProviderSessionExpired(String provider);
    }

    private static final QBSessionManager INSTANCE = new QBSessionManager();

    private final Set<QBSessionListener> listeners = new CopyOnWriteArraySet<>();
    private QBSession activeSession;
    private QBSessionParameters parameters;

    public static QBSessionManager getInstance() {
        return INSTANCE;
    }

    public void addListener(QBSessionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(QBSessionListener listener) {
        listeners.remove(listener);
    }

    public QBSession getActiveSession() {
        return activeSession;
    }

    public QBSessionParameters getSessionParameters() {
        return parameters;
    }

    public String getToken() {
        return activeSession == null ? null : activeSession.getToken();
    }

    /** Called by the service when a session is created for a user (or for the app, with a null login). */
    public void sessionCreated(QBSession session, String login) {
        activeSession = session;
        parameters = new QBSessionParameters(session.getUserId(), login);
        for (QBSessionListener l : listeners) QBBackend.post(() -> l.onSessionCreated(session));
    }

    /** Called by the service when the session is deleted. */
    public void sessionDeleted() {
        activeSession = null;
        parameters = null;
        for (QBSessionListener l : listeners) QBBackend.post(l::onSessionDeleted);
    }
}
