// Stands in for the QuickBlox SDK (chat): the chat user's privacy lists; the active (else default) list blocks users.
package com.quickblox.chat;

import com.quickblox.backend.QBBackend;
import com.quickblox.chat.listeners.QBPrivacyListListener;
import com.quickblox.chat.model.QBPrivacyList;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBPrivacyListsManager {
    private final Set<QBPrivacyListListener> listeners = new CopyOnWriteArraySet<>();

    public void addPrivacyListListener(QBPrivacyListListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removePrivacyListListener(QBPrivacyListListener listener) {
        listeners.remove(listener);
    }

    public List<QBPrivacyList> getPrivacyLists() throws SmackException.NotConnectedException {
        return QBBackend.get().getPrivacyLists(me());
    }

    public QBPrivacyList getPrivacyList(String name) throws SmackException.NotConnectedException,
            XMPPException.XMPPErrorException, SmackException.NoResponseException {
        QBPrivacyList list = QBBackend.get().getPrivacyList(me(), name);
        if (list == null) throw notFound(name);
        return list;
    }

    /** Stores the list; it becomes active or default when flagged so. */
    public void setPrivacyList(QBPrivacyList list) throws SmackException.NotConnectedException,
            XMPPException.XMPPErrorException, SmackException.NoResponseException {
        QBBackend.get().setPrivacyList(me(), list);
        updated(list.getName());
    }

    public void deletePrivacyList(String name) throws SmackException.NotConnectedException,
            XMPPException.XMPPErrorException, SmackException.NoResponseException {
        if (!QBBackend.get().deletePrivacyList(me(), name)) throw notFound(name);
        updated(name);
    }

    public void applyPrivacyList(String name) throws SmackException.NotConnectedException,
            XMPPException.XMPPErrorException, SmackException.NoResponseException {
        if (!QBBackend.get().choosePrivacyList(me(), name, true)) throw notFound(name);
    }

    public void setPrivacyListAsDefault(String name) throws SmackException.NotConnectedException,
            XMPPException.XMPPErrorException, SmackException.NoResponseException {
        if (!QBBackend.get().choosePrivacyList(me(), name, false)) throw notFound(name);
    }

    public void declineActiveList() throws SmackException.NotConnectedException,
            XMPPException.XMPPErrorException, SmackException.NoResponseException {
        QBBackend.get().choosePrivacyList(me(), null, true);
    }

    public void declineDefaultList() throws SmackException.NotConnectedException,
            XMPPException.XMPPErrorException, SmackException.NoResponseException {
        QBBackend.get().choosePrivacyList(me(), null, false);
    }

    private static int me() throws SmackException.NotConnectedException {
        QBUser user = QBChatService.getInstance().getUser();
        if (user == null) throw new SmackException.NotConnectedException("Chat is not logged in");
        return user.getId();
    }

    private static XMPPException.XMPPErrorException notFound(String name) {
        return new XMPPException.XMPPErrorException(XMPPError.from(XMPPError.Condition.item_not_found,
                "No privacy list named " + name));
    }

    private void updated(String name) {
        for (QBPrivacyListListener l : listeners) QBBackend.post(() -> l.updatedPrivacyList(name));
    }

    void clear() {
        listeners.clear();
    }
}
