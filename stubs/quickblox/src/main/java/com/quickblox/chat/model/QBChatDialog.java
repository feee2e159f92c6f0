// Stands in for the QuickBlox SDK (chat): a private or group dialog; chat calls on it route by its id.
package com.quickblox.chat.model;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class QBChatDialog implements Serializable {
    private String dialogId;
    private String name;
    private String photo;
    private QBDialogType type;
    private Integer userId;
    private ArrayList<Integer> occupantsIds = new ArrayList<>();
    private Integer recipientId;
    private String lastMessage;
    private long lastMessageDateSent;
    private Integer lastMessageUserId;
    private Integer unreadMessageCount;

    public QBChatDialog() {
    }

    public QBChatDialog(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public QBDialogType getType() {
        return type;
    }

    public void setType(QBDialogType type) {
        this.type = type;
    }

    /** The owner's id. */
    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public List<Integer> getOccupants() {
        return occupantsIds;
    }

    public void setOccupantsIds(List<Integer> occupantsIds) {
        this.occupantsIds = new ArrayList<>(occupantsIds);
    }

    /** For a private dialog, the occupant who is not the chat's user; null for groups. */
    public Integer getRecipientId() {
        if (type != QBDialogType.PRIVATE) return null;
        QBUser me = QBChatService.getInstance().getUser();
        if (me != null && occupantsIds.contains(me.getId())) {
            for (Integer id : occupantsIds) if (!id.equals(me.getId())) return id;
        }
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /** Seconds since the epoch. */
    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        this.lastMessageDateSent = lastMessageDateSent;
    }

    public Integer getLastMessageUserId() {
        return lastMessageUserId;
    }

    public void setLastMessageUserId(Integer lastMessageUserId) {
        this.lastMessageUserId = lastMessageUserId;
    }

    public Integer getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(Integer unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    /**
     * This body is empty in this stub because join, leave, sendMessage and the listener methods
     * here always reach QBChatService.getInstance() directly, whereas the QuickBlox SDK uses this
     * call to bind the dialog to the given chat service before those chat calls can work.
     */
    public void initForChat(QBChatService chatService) {
    }

    public boolean isJoined() {
        return QBChatService.getInstance().isJoined(dialogId);
    }

    /** Joins a group dialog, so that its messages are received and can be sent. */
    public void join(QBEntityCallback<Void> callback) {
        QBChatService.getInstance().join(this, callback);
    }

    public void leave() throws XMPPException, SmackException.NotConnectedException {
        QBChatService.getInstance().leave(dialogId);
    }

    public void sendMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        QBChatService.getInstance().send(this, message);
    }

    public void addMessageListener(QBChatDialogMessageListener listener) {
        QBChatService.getInstance().addMessageListener(dialogId, listener);
    }

    public void removeMessageListrener(QBChatDialogMessageListener listener) {
        QBChatService.getInstance().removeMessageListener(dialogId, listener);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QBChatDialog && dialogId != null && dialogId.equals(((QBChatDialog) o).dialogId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dialogId);
    }

    @Override
    public String toString() {
        return "QBChatDialog{dialogId='" + dialogId + "', name='" + name + "', type=" + type + ", userId=" + userId
                + ", occupants=" + occupantsIds + ", lastMessage='" + lastMessage + "', lastMessageDateSent="
                + lastMessageDateSent + ", unreadMessageCount=" + unreadMessageCount + '}';
    }
}
