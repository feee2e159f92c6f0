/*
 * Gives chat message listeners empty defaults, so subclasses override only what they need;
 * messages are dropped unless processMessage is overridden, and errors are logged as warnings with
 * the first argument and the exception.
 */
package com.norvezo.wya.utils.qb

import android.util.Log
import com.quickblox.chat.exception.QBChatException
import com.quickblox.chat.listeners.QBChatDialogMessageListener
import com.quickblox.chat.model.QBChatMessage

/**
 * A chat message listener that does nothing; subclasses override what they need.
 */
open class QbChatDialogMessageListenerImp : QBChatDialogMessageListener {

    override fun processMessage(dialogId: String, qbChatMessage: QBChatMessage, senderId: Int?) {
    }

    override fun processError(s: String?, e: QBChatException?, qbChatMessage: QBChatMessage?, integer: Int?) {
        Log.w(QbChatDialogMessageListenerImp::class.java.simpleName, "processError: $s", e)
    }
}
