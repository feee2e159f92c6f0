// Stands in for the QuickBlox SDK (chat): builds the dialog objects that createChatDialog sends.
package com.quickblox.chat.utils;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;

import java.util.Collections;
import java.util.List;

public class DialogUtils {
    public static QBChatDialog buildPrivateDialog(Integer recipientId) {
        QBChatDialog dialog = buildDialog(null, QBDialogType.PRIVATE, Collections.singletonList(recipientId));
        dialog.setRecipientId(recipientId);
        return dialog;
    }

    public static QBChatDialog buildDialog(String name, QBDialogType type, List<Integer> occupantIds) {
        QBChatDialog dialog = new QBChatDialog();
        dialog.setName(name);
        dialog.setType(type);
        dialog.setOccupantsIds(occupantIds);
        return dialog;
    }
}
