/*
 * Caches chat dialogs in a HashMap keyed by dialog id, so adding a dialog with a known id replaces
 * the stored one. The dialogs view is rebuilt and sorted on every read, which gives callers a
 * snapshot that later adds and deletes don't change. chatDialogs is the same view under a second
 * name.
 */
package com.norvezo.wya.utils.qb

import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.quickblox.users.model.QBUser

/**
 * The chat dialogs loaded so far, by id; maps iterate newest last message first.
 */
object QbDialogHolder {

    private val dialogsById = HashMap<String, QBChatDialog>()

    fun getInstance(): QbDialogHolder = this

    val dialogs: Map<String, QBChatDialog>
        get() {
            val sorted = LinkedHashMap<String, QBChatDialog>()
            // Dialogs whose last messages were sent at 10, 30 and 20 come out in the order 30, 20,
            // 10; the sort is stable, so ties keep HashMap order.
            for (dialog in dialogsById.values.sortedByDescending { it.lastMessageDateSent }) {
                sorted[dialog.dialogId] = dialog
            }
            return sorted
        }

    val chatDialogs: Map<String, QBChatDialog>
        get() = dialogs

    fun getChatDialogById(dialogId: String): QBChatDialog? = dialogsById[dialogId]

    fun hasPrivateDialogWithUser(user: QBUser): Boolean = getPrivateDialogWithUser(user) != null

    fun getPrivateDialogWithUser(user: QBUser): QBChatDialog? {
        // If several private dialogs include the user, HashMap iteration order decides which one
        // is returned.
        return dialogsById.values.firstOrNull { it.type == QBDialogType.PRIVATE && it.occupants.contains(user.id) }
    }

    fun clear() {
        dialogsById.clear()
    }

    fun addDialogs(dialogs: List<QBChatDialog>) {
        for (dialog in dialogs) addDialog(dialog)
    }

    fun addDialog(dialog: QBChatDialog) {
        dialogsById[dialog.dialogId] = dialog
    }

    fun deleteDialogs(dialogIds: List<String>) {
        for (id in dialogIds) dialogsById.remove(id)
    }
}
