/*
 * Keeps the cached dialog list in QbDialogHolder current as chat traffic arrives, and passes each
 * change on to the registered ManagingDialogsCallbacks. The creator of a dialog announces it to
 * the other occupants with a marked system message. When that message arrives,
 * onSystemMessageReceived fetches the dialog, caches it and reports onDialogCreated. An ordinary
 * message updates a cached dialog in place; for a dialog not yet cached, it fetches and caches it
 * and then reports onNewDialogLoaded.
 */
package com.norvezo.wya.main.chat

import android.os.Bundle
import android.util.Log
import com.norvezo.wya.utils.chat.ChatHelper
import com.norvezo.wya.utils.qb.QbDialogHolder
import com.norvezo.wya.utils.qb.callback.QbEntityCallbackImpl
import com.quickblox.chat.QBSystemMessagesManager
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import org.jivesoftware.smack.SmackException

/**
 * Keeps QbDialogHolder up to date from incoming chat and system messages, and tells the dialog
 * list what changed.
 */
class DialogsManager {

    interface ManagingDialogsCallbacks {
        fun onDialogCreated(chatDialog: QBChatDialog)

        fun onDialogUpdated(chatDialog: String)

        fun onNewDialogLoaded(chatDialog: QBChatDialog)
    }

    /**
     * A linked set: a listener added twice is called only once, and listeners are called in the
     * order they were added.
     */
    private val listeners = LinkedHashSet<ManagingDialogsCallbacks>()

    fun addManagingDialogsCallbackListener(listener: ManagingDialogsCallbacks) {
        listeners.add(listener)
    }

    /** Tells each other occupant, by a system message, that the dialog now exists. */
    fun sendSystemMessageAboutCreatingDialog(systemMessagesManager: QBSystemMessagesManager?, dialog: QBChatDialog) {
        for (occupant in dialog.occupants) {
            // Skips the current user. With nobody logged in, the null id matches no occupant, so
            // every occupant gets the message.
            if (occupant == ChatHelper.currentUser?.id) continue
            val message = QBChatMessage()
            message.recipientId = occupant
            message.setProperty(PROPERTY_NOTIFICATION_TYPE, CREATING_DIALOG)
            message.setProperty(PROPERTY_DIALOG_ID, dialog.dialogId)
            try {
                // A null manager sends nothing; a disconnect is logged and the loop goes on to the
                // next occupant.
                systemMessagesManager?.sendSystemMessage(message)
            } catch (e: SmackException.NotConnectedException) {
                Log.w(TAG, e)
            }
        }
    }

    /** A known dialog gets the message as its last one and one more unread; an unknown one is loaded. */
    fun onGlobalMessageReceived(dialogId: String, message: QBChatMessage) {
        val dialog = QbDialogHolder.getChatDialogById(dialogId)
        if (dialog != null) {
            dialog.lastMessage = message.body
            dialog.lastMessageDateSent = message.dateSent
            // A null count is taken as 0, so the first unread message sets it to 1.
            dialog.unreadMessageCount = (dialog.unreadMessageCount ?: 0) + 1
            // Iterates over a copy, so a listener that registers another one during its callback
            // does not disturb the loop.
            for (listener in ArrayList(listeners)) listener.onDialogUpdated(dialogId)
        } else {
            loadDialog(dialogId) { loaded -> for (listener in ArrayList(listeners)) listener.onNewDialogLoaded(loaded) }
        }
    }

    fun onSystemMessageReceived(message: QBChatMessage) {
        if (CREATING_DIALOG != message.getProperty(PROPERTY_NOTIFICATION_TYPE)) return
        // A missing id, or one that is not a String, ends the handling without any error.
        val dialogId = message.getProperty(PROPERTY_DIALOG_ID) as? String ?: return
        loadDialog(dialogId) { loaded -> for (listener in ArrayList(listeners)) listener.onDialogCreated(loaded) }
    }

    private fun loadDialog(dialogId: String, then: (QBChatDialog) -> Unit) {
        // then runs only from onSuccess, after the dialog is cached, so listeners can already find
        // it in QbDialogHolder.
        ChatHelper.getDialogById(dialogId, object : QbEntityCallbackImpl<QBChatDialog>() {
            override fun onSuccess(result: QBChatDialog, bundle: Bundle) {
                QbDialogHolder.addDialog(result)
                then(result)
            }
        })
    }

    companion object {
        private val TAG = DialogsManager::class.java.simpleName
        private const val PROPERTY_NOTIFICATION_TYPE = "notification_type"
        private const val PROPERTY_DIALOG_ID = "dialog_id"
        private const val CREATING_DIALOG = "1"
    }
}
