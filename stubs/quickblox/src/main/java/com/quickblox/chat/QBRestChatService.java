// Stands in for the QuickBlox SDK (chat): dialogs and history over REST, on the in-memory service, as the session's user.
package com.quickblox.chat;

import android.os.Bundle;

import com.quickblox.backend.QBBackend;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.request.QBDialogRequestBuilder;
import com.quickblox.chat.request.QBMessageGetBuilder;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.Performer;
import com.quickblox.core.server.QBTask;

import java.util.ArrayList;
import java.util.Collections;

public class QBRestChatService {
    /** The user's dialogs (of one type, or all when null), most recently active first. */
    public static Performer<ArrayList<QBChatDialog>> getChatDialogs(QBDialogType type, QBRequestGetBuilder builder) {
        return new QBTask<>(b -> QBBackend.get().getDialogs(QBBackend.get().sessionUser(), type, builder, b));
    }

    public static Performer<QBChatDialog> getChatDialogById(String dialogId) {
        return new QBTask<>(b -> QBBackend.get().getDialog(QBBackend.get().sessionUser(), dialogId));
    }

    /** Creates a dialog owned by the session's user, who joins its occupants; a private one is reused if it exists. */
    public static Performer<QBChatDialog> createChatDialog(QBChatDialog dialog) {
        return new QBTask<>(b -> QBBackend.get().createDialog(QBBackend.get().sessionUser(), dialog));
    }

    public static Performer<QBChatDialog> updateGroupChatDialog(QBChatDialog dialog, QBDialogRequestBuilder builder) {
        return new QBTask<>(b -> QBBackend.get().updateDialog(QBBackend.get().sessionUser(), dialog, builder));
    }

    public static Performer<Void> deleteDialog(String dialogId, boolean forceDelete) {
        return new QBTask<>(b -> {
            QBBackend.get().deleteDialogs(QBBackend.get().sessionUser(), Collections.singletonList(dialogId), forceDelete);
            return null;
        });
    }

    /** Answers the ids deleted; returnBundle is the one given to the callback. */
    public static Performer<ArrayList<String>> deleteDialogs(StringifyArrayList<String> dialogIds, boolean forceDelete,
                                                             Bundle returnBundle) {
        ArrayList<String> ids = new ArrayList<>(dialogIds);
        return new QBTask<>(b -> QBBackend.get().deleteDialogs(QBBackend.get().sessionUser(), ids, forceDelete), returnBundle);
    }

    /** The dialog's saved messages, newest first unless sortAsc("date_sent") is asked. */
    public static Performer<ArrayList<QBChatMessage>> getDialogMessages(QBChatDialog dialog, QBMessageGetBuilder builder) {
        return new QBTask<>(b -> QBBackend.get().getHistory(QBBackend.get().sessionUser(), dialog.getDialogId(),
                builder != null ? builder : new QBMessageGetBuilder()));
    }
}
