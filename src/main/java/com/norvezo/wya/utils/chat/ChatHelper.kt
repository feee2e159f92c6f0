/*
 * Wraps QuickBlox chat and REST calls in one object: login, joining and leaving dialogs, paged
 * history, uploads as attachments, and creating, listing and deleting dialogs. Every result
 * reaches the caller's QBEntityCallback. Users seen at login, at dialog creation and while loading
 * dialogs or a dialog's occupants are put into QbUsersHolder. loadUsers reads that holder, so only
 * ids it lacks are fetched. currentUser reads the chat service's user, so getCurrentUser throws
 * while nobody is logged in.
 */
package com.norvezo.wya.utils.chat

import android.os.Bundle
import com.norvezo.wya.enum_.ChatType
import com.norvezo.wya.model.GroupDetailModel
import com.norvezo.wya.utils.qb.QbUsersHolder
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBAttachment
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.model.QBDialogType
import com.quickblox.chat.request.QBMessageGetBuilder
import com.quickblox.chat.utils.DialogUtils
import com.quickblox.content.QBContent
import com.quickblox.content.model.QBFile
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.QBProgressCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.helper.StringifyArrayList
import com.quickblox.core.request.QBPagedRequestBuilder
import com.quickblox.core.request.QBRequestGetBuilder
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import java.io.File

/**
 * The app's entry to chat: log in, dialogs, history, attachments and group joins. Users met on
 * the way are kept in QbUsersHolder. Callers use both the property and the call forms.
 */
object ChatHelper {

    private const val CHAT_HISTORY_ITEMS_PER_PAGE = 50
    private const val CHAT_HISTORY_ITEMS_SORT_FIELD = "date_sent"

    /**
     * Renaming the getter avoids a JVM signature clash with the getInstance() function below; both
     * give Java callers this same object.
     */
    @get:JvmName("instance")
    val instance: ChatHelper
        get() = this

    fun getInstance(): ChatHelper = this

    /**
     * The default getter name isLogged would clash with the isLogged() function below.
     */
    @get:JvmName("isLoggedProperty")
    val isLogged: Boolean
        get() = QBChatService.getInstance().isLoggedIn

    fun isLogged(): Boolean = isLogged

    /**
     * The default getter name getCurrentUser would clash with the function below, which returns
     * the non-null form.
     */
    @get:JvmName("currentUserProperty")
    val currentUser: QBUser?
        get() = QBChatService.getInstance().user

    /** The logged-in chat user; call only while logged in. */
    fun getCurrentUser(): QBUser = currentUser!!

    fun login(user: QBUser, callback: QBEntityCallback<Void>) {
        QBChatService.getInstance().login(user, object : QBEntityCallback<Void> {
            // The logged-in user is cached before the caller's callback runs, so that callback can
            // already find it in QbUsersHolder.
            override fun onSuccess(result: Void?, bundle: Bundle) {
                QbUsersHolder.putUser(user)
                callback.onSuccess(result, bundle)
            }

            override fun onError(e: QBResponseException) {
                callback.onError(e)
            }
        })
    }

    fun join(dialog: QBChatDialog, callback: QBEntityCallback<in Void>) {
        // initForChat binds the dialog to the chat service before the join.
        dialog.initForChat(QBChatService.getInstance())
        // The cast is unchecked; it lets callers pass a callback typed for a supertype of Void.
        @Suppress("UNCHECKED_CAST")
        dialog.join(callback as QBEntityCallback<Void>)
    }

    fun leaveChatDialog(dialog: QBChatDialog) {
        dialog.leave()
    }

    /** One page of the dialog's history, newest first. */
    fun loadChatHistory(dialog: QBChatDialog, skip: Int, callback: QBEntityCallback<ArrayList<QBChatMessage>>) {
        val builder = QBMessageGetBuilder()
        // With 50 per page, skip 0 gives the 50 newest messages and skip 50 the next 50 older
        // ones.
        builder.setSkip(skip)
        builder.setLimit(CHAT_HISTORY_ITEMS_PER_PAGE)
        builder.sortDesc(CHAT_HISTORY_ITEMS_SORT_FIELD)
        QBRestChatService.getDialogMessages(dialog, builder).performAsync(callback)
    }

    /** Uploads the file and answers an attachment of the given type ("image", "video", "audio"). */
    fun loadFileAsAttachment(file: File, attachmentType: String, callback: QBEntityCallback<QBAttachment>,
                             progressCallback: QBProgressCallback) {
        // Progress reports reach progressCallback while the upload runs; on success the attachment
        // gets the blob's uid as its id and a URL built from that uid.
        QBContent.uploadFileTask(file, true, null, progressCallback).performAsync(object : QBEntityCallback<QBFile> {
            override fun onSuccess(qbFile: QBFile, bundle: Bundle) {
                val attachment = QBAttachment(attachmentType)
                attachment.id = qbFile.uid
                attachment.url = QBFile.getPrivateUrlForUID(qbFile.uid)
                callback.onSuccess(attachment, bundle)
            }

            override fun onError(e: QBResponseException) {
                callback.onError(e)
            }
        })
    }

    fun getUsersFromDialog(dialog: QBChatDialog, callback: QBEntityCallback<ArrayList<QBUser>>) {
        // A copy of the occupant ids is handed over, so the returned list holds only users known
        // once loading ends.
        loadUsers(ArrayList(dialog.occupants), callback)
    }

    /**
     * Makes a private dialog with the one user besides the current one, or a group dialog named
     * after the group.
     */
    fun createDialogWithSelectedUsers(users: ArrayList<QBUser>, chatType: ChatType, group: GroupDetailModel.Group?,
                                      callback: QBEntityCallback<QBChatDialog>) {
        // Every given user is cached, and the current user is left out of the occupants; for users
        // [current, 7] occupants is [7], and an empty result makes occupants[0] below throw.
        val occupants = ArrayList<Int>()
        for (user in users) {
            QbUsersHolder.putUser(user)
            if (user.id != currentUser?.id) occupants.add(user.id)
        }
        val dialog = if (chatType == ChatType.GROUP) {
            // A null group gives the dialog a null name and photo.
            DialogUtils.buildDialog(group?.name, QBDialogType.GROUP, occupants).apply { photo = group?.image }
        } else {
            // A private dialog takes only the first remaining occupant; any further users are not
            // part of it.
            DialogUtils.buildPrivateDialog(occupants[0])
        }
        QBRestChatService.createChatDialog(dialog).performAsync(callback)
    }

    /** The current user's dialogs, once their occupants are in QbUsersHolder. */
    fun getDialogs(builder: QBRequestGetBuilder, callback: QBEntityCallback<ArrayList<QBChatDialog>>) {
        QBRestChatService.getChatDialogs(null, builder).performAsync(object : QBEntityCallback<ArrayList<QBChatDialog>> {
            override fun onSuccess(dialogs: ArrayList<QBChatDialog>, bundle: Bundle) {
                val ids = ArrayList<Int>()
                // Occupants of all dialogs are gathered, duplicates included; loadUsers removes
                // duplicates.
                for (dialog in dialogs) ids.addAll(dialog.occupants)
                loadUsers(ids, object : QBEntityCallback<ArrayList<QBUser>> {
                    override fun onSuccess(users: ArrayList<QBUser>, usersBundle: Bundle) {
                        callback.onSuccess(dialogs, bundle)
                    }

                    // A failed user fetch still delivers the dialogs, so unknown occupants are
                    // then missing from QbUsersHolder.
                    override fun onError(e: QBResponseException) {
                        callback.onSuccess(dialogs, bundle)
                    }
                })
            }

            override fun onError(e: QBResponseException) {
                callback.onError(e)
            }
        })
    }

    fun getDialogById(dialogId: String?, callback: QBEntityCallback<QBChatDialog>) {
        QBRestChatService.getChatDialogById(dialogId).performAsync(callback)
    }

    /** The ids are read at once, so the caller may clear its list right after the call. */
    fun deleteDialogs(dialogs: ArrayList<QBChatDialog>, callback: QBEntityCallback<ArrayList<String>>) {
        val ids = StringifyArrayList<String>()
        for (dialog in dialogs) ids.add(dialog.dialogId)
        QBRestChatService.deleteDialogs(ids, false, null).performAsync(callback)
    }

    /** Answers the users with these ids, fetching those QbUsersHolder doesn't have yet. */
    private fun loadUsers(ids: List<Int>, callback: QBEntityCallback<ArrayList<QBUser>>) {
        // For ids [3, 5, 3, 9] with 5 cached, missing is [3, 9], and one request for page 1 with
        // page size 2 fetches both.
        val missing = ids.distinct().filter { QbUsersHolder.getUserById(it) == null }
        if (missing.isEmpty()) {
            // When every id is cached, the callback runs at once on the calling thread with an
            // empty Bundle and no network call.
            callback.onSuccess(usersOf(ids), Bundle())
            return
        }
        QBUsers.getUsersByIDs(missing, QBPagedRequestBuilder(missing.size, 1)).performAsync(object : QBEntityCallback<ArrayList<QBUser>> {
            override fun onSuccess(users: ArrayList<QBUser>, bundle: Bundle) {
                for (user in users) QbUsersHolder.putUser(user)
                // The answer is built from the holder, so it mixes cached and fetched users in the
                // order the ids first appear.
                callback.onSuccess(usersOf(ids), bundle)
            }

            override fun onError(e: QBResponseException) {
                callback.onError(e)
            }
        })
    }

    private fun usersOf(ids: List<Int>): ArrayList<QBUser> {
        val users = ArrayList<QBUser>()
        // Ids still unknown after a fetch are skipped, so the list can be shorter than the
        // distinct ids.
        for (id in ids.distinct()) QbUsersHolder.getUserById(id)?.let { users.add(it) }
        return users
    }
}
