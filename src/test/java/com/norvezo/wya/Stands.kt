package com.norvezo.wya

import com.google.gson.Gson
import com.norvezo.wya.server.ChatService
import com.norvezo.wya.server.Server
import com.norvezo.wya.utils.Constant
import com.quickblox.backend.QBBackend
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.helper.StringifyArrayList
import com.quickblox.messages.model.QBEvent

/**
 * The stand-ins behind the app in tests and the start command: the server, started once and joined to
 * the QuickBlox stand-in (chat accounts, group dialogs, pushes), with the app's address settings
 * pointing at it.
 */
object Stands {
    // Each Robolectric sandbox (e.g. native graphics) has its own copy of this object and its own QuickBlox
    // stand-in; the address settings are JVM-wide, so each access points the app at this sandbox's server.
    val server: Server get() = started.also {
        System.setProperty("api.baseurl", it.baseUrl())
        System.setProperty("api.socketurl", it.socketUrl())
    }

    private val started: Server by lazy {
        Server.start(0).also { server ->
            server.chat = object : ChatService {
                override fun signUp(login: String, fullName: String, externalId: String) =
                    QBBackend.get().signUp(login, Constant.userPassword, fullName, externalId, null).id

                override fun createGroupDialog(name: String, occupants: List<Int>): String {
                    val dialog = QBChatDialog()
                    dialog.name = name
                    dialog.type = QBDialogType.GROUP
                    dialog.setOccupantsIds(occupants.drop(1))
                    return QBBackend.get().createDialog(occupants[0], dialog).dialogId
                }

                override fun push(chatId: Int, data: Map<String, String>) {
                    val event = QBEvent()
                    event.userIds = StringifyArrayList(listOf(chatId))
                    event.message = Gson().toJson(data)
                    QBBackend.get().createEvent(chatId, event)
                }
            }
        }
    }
}
