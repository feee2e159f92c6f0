// Stands in for the QuickBlox SDK (users): sign up, sign in, get and update users on the in-memory service.
package com.quickblox.users;

import com.quickblox.backend.QBBackend;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.server.Performer;
import com.quickblox.core.server.QBTask;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

public class QBUsers {
    public static Performer<QBUser> signUp(QBUser user) {
        return new QBTask<>(b -> QBBackend.get().signUp(user));
    }

    /** Signs in: the session becomes this user's. */
    public static Performer<QBUser> signIn(QBUser user) {
        return new QBTask<>(b -> QBBackend.get().signIn(user));
    }

    public static Performer<Void> signOut() {
        return new QBTask<>(b -> {
            QBBackend.get().deleteSession();
            return null;
        });
    }

    public static Performer<QBUser> getUser(int id) {
        return new QBTask<>(b -> QBBackend.get().getUser(id));
    }

    public static Performer<QBUser> getUserByLogin(String login) {
        return new QBTask<>(b -> QBBackend.get().getUserByLogin(login));
    }

    public static Performer<QBUser> getUserByExternalId(String externalId) {
        return new QBTask<>(b -> QBBackend.get().getUserByExternalId(externalId));
    }

    public static Performer<ArrayList<QBUser>> getUsersByIDs(Collection<Integer> ids, QBPagedRequestBuilder builder) {
        return new QBTask<>(b -> QBBackend.get().getUsersByIds(ids, builder));
    }

    /** Updates the signed-in user's own fields that are set in the given user. */
    public static Performer<QBUser> updateUser(QBUser user) {
        return new QBTask<>(b -> QBBackend.get().updateUser(user));
    }
}
