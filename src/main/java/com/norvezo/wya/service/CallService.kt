/*
 * Only the login command is handled. onStartCommand reads the command, user and reply
 * PendingIntent from the extras that start() puts in. login goes straight to onLoggedIn when chat
 * is already logged in, and otherwise waits for ChatHelper.login. onLoggedIn registers
 * WebRtcSessionManager for call sessions, prepares the RTC client and then reports success. A
 * failed login reports false along with the exception's message.
 */
package com.norvezo.wya.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import com.norvezo.wya.utils.Constant
import com.norvezo.wya.utils.WebRtcSessionManager
import com.norvezo.wya.utils.chat.ChatHelper
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.model.QBUser
import com.quickblox.videochat.webrtc.QBRTCClient

/**
 * Logs the given user into chat, if not yet, and from then on listens for video calls. The
 * outcome goes back through the optional PendingIntent (code 1002, login_result and
 * login_error_message).
 */
class CallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With a null intent, both command and user are null, so the login branch is skipped.
        val command = intent?.getIntExtra(Constant.EXTRA_COMMAND_TO_SERVICE, Constant.COMMAND_NOT_FOUND)
        // A missing extra casts to null rather than throwing, because the target type is nullable.
        val user = intent?.getSerializableExtra(Constant.EXTRA_QB_USER) as QBUser?
        val pendingIntent = intent?.getParcelableExtra<PendingIntent>(Constant.EXTRA_PENDING_INTENT)
        if (command == Constant.COMMAND_LOGIN && user != null) {
            login(user, pendingIntent)
        }
        // START_NOT_STICKY means the system does not restart the service after killing it, so a
        // dropped login is not retried here.
        return START_NOT_STICKY
    }

    private fun login(user: QBUser, pendingIntent: PendingIntent?) {
        // When already logged in, no second chat login is made, but the call setup in onLoggedIn
        // still runs.
        if (ChatHelper.isLogged) {
            onLoggedIn(pendingIntent)
            return
        }
        ChatHelper.login(user, object : QBEntityCallback<Void> {
            override fun onSuccess(result: Void?, bundle: Bundle?) {
                onLoggedIn(pendingIntent)
            }

            override fun onError(e: QBResponseException?) {
                Log.w(TAG, "chat login failed", e)
                sendResult(pendingIntent, false, e?.message)
            }
        })
    }

    private fun onLoggedIn(pendingIntent: PendingIntent?) {
        val client = QBRTCClient.getInstance(applicationContext)
        client.addSessionCallbacksListener(WebRtcSessionManager.getInstance(this))
        client.prepareToProcessCalls()
        sendResult(pendingIntent, true, null)
    }

    private fun sendResult(pendingIntent: PendingIntent?, isSuccess: Boolean, errorMessage: String?) {
        // Without a PendingIntent, the outcome is not reported to anyone.
        if (pendingIntent == null) return
        val result = Intent()
        result.putExtra(Constant.EXTRA_LOGIN_RESULT, isSuccess)
        result.putExtra(Constant.EXTRA_LOGIN_ERROR_MESSAGE, errorMessage)
        try {
            // The extras are filled into the PendingIntent's own intent and sent with the result
            // code from Constant.
            pendingIntent.send(this, Constant.EXTRA_LOGIN_RESULT_CODE, result)
        } catch (e: PendingIntent.CanceledException) {
            Log.w(TAG, e)
        }
    }

    companion object {
        private val TAG = CallService::class.java.simpleName

        /**
         * pendingIntent defaults to null, for callers that do not need the login result.
         */
        fun start(context: Context, qbUser: QBUser, pendingIntent: PendingIntent? = null) {
            val intent = Intent(context, CallService::class.java)
            intent.putExtra(Constant.EXTRA_COMMAND_TO_SERVICE, Constant.COMMAND_LOGIN)
            intent.putExtra(Constant.EXTRA_QB_USER, qbUser)
            intent.putExtra(Constant.EXTRA_PENDING_INTENT, pendingIntent)
            context.startService(intent)
        }
    }
}
