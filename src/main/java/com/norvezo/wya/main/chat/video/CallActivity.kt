/*
 * Runs one call screen from the shared session. onCreate takes the session from
 * WebRtcSessionManager, sets up the incoming or outgoing layout and registers sessionCallbacks
 * with the RTC client. Remote accept, reject, hang-up, no-answer and close events are checked
 * against this session, then passed to showConnected or endCall. Every way of closing the screen
 * goes through endCall. It clears the manager's session only if it still holds this one, and
 * onDestroy unregisters the callbacks.
 */
package com.norvezo.wya.main.chat.video

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.norvezo.wya.R
import com.norvezo.wya.utils.Constant
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.WebRtcSessionManager
import com.norvezo.wya.utils.qb.QbUsersHolder
import com.quickblox.videochat.webrtc.QBRTCClient
import com.quickblox.videochat.webrtc.QBRTCSession
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacksImpl
import kotlinx.android.synthetic.main.activity_call.*

/**
 * The video call screen for the session in WebRtcSessionManager: an outgoing call (extra
 * "conversation_reason" false) rings at once; an incoming one (true) waits for accept or reject.
 * It closes when the call ends on either side. The call stand-in carries no media.
 */
class CallActivity : AppCompatActivity() {

    private var session: QBRTCSession? = null
    // Lets endCall act only once, so a local hang-up followed by the remote close event, or a
    // double tap, hangs up and finishes just once.
    private var isEnded = false

    private val sessionCallbacks = object : QBRTCClientSessionCallbacksImpl() {
        override fun onCallAcceptByUser(session: QBRTCSession, userId: Int?, userInfo: Map<String, String>?) {
            if (isThisSession(session)) showConnected()
        }

        override fun onCallRejectByUser(session: QBRTCSession, userId: Int?, userInfo: Map<String, String>?) {
            if (isThisSession(session)) endCall(false)
        }

        override fun onReceiveHangUpFromUser(session: QBRTCSession, userId: Int?, userInfo: Map<String, String>?) {
            if (isThisSession(session)) endCall(false)
        }

        override fun onUserNotAnswer(session: QBRTCSession, userId: Int?) {
            // Unlike a reject or hang-up from the other side, this case also sends a hang-up from
            // this end.
            if (isThisSession(session)) endCall(true)
        }

        override fun onSessionClosed(session: QBRTCSession) {
            if (isThisSession(session)) endCall(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        session = WebRtcSessionManager.getInstance(this).currentSession
        val currentSession = session
        if (currentSession == null) {
            // With no current session there is nothing to show, so the screen closes before any
            // callback is registered.
            finish()
            return
        }
        QBRTCClient.getInstance(this).addSessionCallbacksListener(sessionCallbacks)
        val isIncoming = intent.getBooleanExtra(Constant.EXTRA_IS_INCOMING_CALL, false)
        if (isIncoming) {
            // The caller's cached name comes first; the name saved in preferences is the fallback,
            // and it is empty if none was saved.
            tvCallOpponent.text = QbUsersHolder.getUserById(currentSession.callerID)?.fullName
                    ?: SharedPreferenceUtil.getString(Constant.INCOMING_VIDEO_CALLER_NAME, "")
            tvCallStatus.setText(R.string.incoming_video_call)
            btnHangUp.visibility = View.GONE
            btnAcceptCall.setOnClickListener {
                currentSession.acceptCall(HashMap())
                showConnected()
            }
            btnRejectCall.setOnClickListener {
                currentSession.rejectCall(HashMap())
                endCall(false)
            }
        } else {
            // opponents[0] is the only callee shown; if that user is not cached, the label is set
            // to null and shows nothing.
            tvCallOpponent.text = QbUsersHolder.getUserById(currentSession.opponents[0])?.fullName
            tvCallStatus.setText(R.string.calling)
            llIncomingCall.visibility = View.GONE
            // The call starts only after the layout is set, so the calling state is on screen
            // while onCallAcceptByUser is awaited.
            currentSession.startCall(HashMap())
        }
        btnHangUp.setOnClickListener { endCall(true) }
    }

    override fun onBackPressed() {
        endCall(true)
    }

    override fun onDestroy() {
        QBRTCClient.getInstance(this).removeSessionsCallbacksListener(sessionCallbacks)
        super.onDestroy()
    }

    // Compares session ids, so events the client delivers for any other session are ignored.
    private fun isThisSession(other: QBRTCSession): Boolean = other.sessionID == session?.sessionID

    private fun showConnected() {
        tvCallStatus.setText(R.string.call_connected)
        llIncomingCall.visibility = View.GONE
        btnHangUp.visibility = View.VISIBLE
    }

    /** Hangs up when asked to, forgets the session and closes the screen, once. */
    private fun endCall(hangUp: Boolean) {
        if (isEnded) return
        isEnded = true
        // Only local actions pass true; a call ended by the other side just closes the screen.
        if (hangUp) session?.hangUp(HashMap())
        val manager = WebRtcSessionManager.getInstance(this)
        // Cleared only if the manager still holds this session, so a newer call set in the
        // meantime is kept.
        if (manager.currentSession?.sessionID == session?.sessionID) manager.currentSession = null
        finish()
    }
}
