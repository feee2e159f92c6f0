// Stands in for the QuickBlox SDK (auth): create and delete REST sessions on the in-memory service.
package com.quickblox.auth;

import com.quickblox.auth.session.QBSession;
import com.quickblox.backend.QBBackend;
import com.quickblox.core.server.Performer;
import com.quickblox.core.server.QBTask;
import com.quickblox.users.model.QBUser;

public class QBAuth {
    /** A user session when the user has a login or id and password, else an application session. */
    public static Performer<QBSession> createSession(QBUser user) {
        return new QBTask<>(b -> QBBackend.get().createSession(user));
    }

    public static Performer<QBSession> createSession() {
        return createSession(null);
    }

    public static Performer<Void> deleteSession() {
        return new QBTask<>(b -> {
            QBBackend.get().deleteSession();
            return null;
        });
    }
}
