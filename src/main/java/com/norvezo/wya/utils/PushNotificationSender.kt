/*
 * Sends one push event to a list of user ids through QuickBlox. Its JSON payload carries the
 * localized call text under "message", the caller's name, the current chat user's id and the video
 * type under "notificationType". The outcome is only logged, so the caller is never told whether
 * the push went out.
 */
package com.norvezo.wya.utils

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.norvezo.wya.R
import com.norvezo.wya.utils.chat.ChatHelper
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.helper.StringifyArrayList
import com.quickblox.messages.QBPushNotifications
import com.quickblox.messages.model.QBEnvironment
import com.quickblox.messages.model.QBEvent
import com.quickblox.messages.model.QBEventType
import com.quickblox.messages.model.QBNotificationType
import org.json.JSONObject

/**
 * Tells the opponents of a video call by push ("video", with the caller's name), so their app
 * starts listening for the call.
 */
object PushNotificationSender {

    private val TAG = PushNotificationSender::class.java.simpleName

    fun sendPushMessage(recipients: ArrayList<Int>, senderName: String?, context: Context) {
        // The recipients are copied into the SDK list type that event.userIds takes.
        val userIds = StringifyArrayList<Int>()
        userIds.addAll(recipients)
        val message = JSONObject()
        message.put("message", context.getString(R.string.incoming_video_call))
        // A missing sender name is sent as an empty string, so the "name" key is always present.
        message.put("name", senderName ?: "")
        // With no chat user logged in this value is null, and JSONObject.put with null removes the
        // key, so the payload then has no "user_id".
        message.put("user_id", ChatHelper.currentUser?.id)
        message.put("notificationType", Constant.VIDEO)

        val event = QBEvent()
        event.userIds = userIds
        // PRODUCTION sends to the push subscriptions registered for the production environment.
        event.environment = QBEnvironment.PRODUCTION
        event.notificationType = QBNotificationType.PUSH
        // ONE_SHOT delivers the event a single time, right away.
        event.type = QBEventType.ONE_SHOT
        event.message = message.toString()
        QBPushNotifications.createEvent(event).performAsync(object : QBEntityCallback<QBEvent> {
            override fun onSuccess(qbEvent: QBEvent?, bundle: Bundle?) {
                Log.i(TAG, "video call push sent")
            }

            override fun onError(e: QBResponseException?) {
                Log.w(TAG, "video call push failed", e)
            }
        })
    }
}
