// Stands in for the QuickBlox SDK (chat): a chat message with its properties and attachments.
package com.quickblox.chat.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class QBChatMessage implements Serializable {
    private String id;
    private String dialogId;
    private String body;
    private Integer senderId;
    private Integer recipientId;
    private long dateSent;
    private boolean markable;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final ArrayList<QBAttachment> attachments = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    /** Seconds since the epoch. */
    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public boolean isMarkable() {
        return markable;
    }

    public void setMarkable(boolean markable) {
        this.markable = markable;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /** Kept in the dialog's history when set (the "save_to_history" property). */
    public void setSaveToHistory(boolean save) {
        if (save) properties.put("save_to_history", "1");
        else properties.remove("save_to_history");
    }

    public boolean isSaveToHistory() {
        return "1".equals(properties.get("save_to_history"));
    }

    public void addAttachment(QBAttachment attachment) {
        attachments.add(attachment);
    }

    public Collection<QBAttachment> getAttachments() {
        return attachments;
    }

    @Override
    public String toString() {
        return "QBChatMessage{id='" + id + "', dialogId='" + dialogId + "', body='" + body + "', senderId=" + senderId
                + ", recipientId=" + recipientId + ", dateSent=" + dateSent + ", properties=" + properties
                + ", attachments=" + attachments + '}';
    }
}
