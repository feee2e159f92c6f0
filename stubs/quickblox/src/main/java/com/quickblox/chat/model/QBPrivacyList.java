// Stands in for the QuickBlox SDK (chat): a named privacy list of the chat user.
package com.quickblox.chat.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QBPrivacyList implements Serializable {
    private String name;
    private List<QBPrivacyListItem> items = new ArrayList<>();
    private boolean activeList;
    private boolean defaultList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<QBPrivacyListItem> getItems() {
        return items;
    }

    public void setItems(List<QBPrivacyListItem> items) {
        this.items = items;
    }

    public boolean isActiveList() {
        return activeList;
    }

    public void setActiveList(boolean activeList) {
        this.activeList = activeList;
    }

    public boolean isDefaultList() {
        return defaultList;
    }

    public void setDefaultList(boolean defaultList) {
        this.defaultList = defaultList;
    }

    @Override
    public String toString() {
        return "QBPrivacyList{name='" + name + "', items=" + items + ", active=" + activeList + ", default=" + defaultList + '}';
    }
}
