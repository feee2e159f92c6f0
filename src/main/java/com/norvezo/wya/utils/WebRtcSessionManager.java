/*
 * Keeps one process-wide instance that acts as the QuickBlox callback for new and closed sessions.
 * The first incoming session is stored in currentSession, and CallActivity is then started and
 * marked as an incoming call. Other code reads and replaces the session through the getter and
 * setter. onSessionClosed clears the stored session only when the closed session's id matches it.
 */
package com.norvezo.wya.utils;

import android.content.Context;
import android.content.Intent;

import com.norvezo.wya.main.chat.video.CallActivity;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacksImpl;

/**
 * Holds the one video call session of the device: an incoming call while none is going on opens
 * the call screen; a closed session is forgotten.
 */
public class WebRtcSessionManager extends QBRTCClientSessionCallbacksImpl {

    private static WebRtcSessionManager instance;

    private final Context context;
    private QBRTCSession currentSession;

    private WebRtcSessionManager(Context context) {
        // The application context is kept because the singleton outlives any activity, which is
        // also why startActivity below needs FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized, so two threads on first use can't create two instances; the context passed on
     * later calls is ignored.
     */
    public static synchronized WebRtcSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcSessionManager(context);
        }
        return instance;
    }

    public QBRTCSession getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(QBRTCSession currentSession) {
        this.currentSession = currentSession;
    }

    @Override
    public void onReceiveNewSession(QBRTCSession session) {
        // While a session is held, a further incoming session is ignored: it is neither stored nor
        // shown.
        if (currentSession != null) {
            return;
        }
        currentSession = session;
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra(Constant.EXTRA_IS_INCOMING_CALL, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onSessionClosed(QBRTCSession session) {
        // Matching on the id keeps the held session when some other session, such as an ignored
        // second call, closes.
        if (currentSession != null && currentSession.getSessionID().equals(session.getSessionID())) {
            currentSession = null;
        }
    }
}
