// Stands in for the QuickBlox SDK (chat): told when the user's privacy lists change, on the main thread.
package com.quickblox.chat.listeners;

import com.quickblox.chat.model.QBPrivacyListItem;

import java.util.List;

public interface QBPrivacyListListener {
    void setPrivacyList(String listName, List<QBPrivacyListItem> listItems);

    void updatedPrivacyList(String listName);
}
