// Stands in for the QuickBlox SDK (video calls): session callbacks that do nothing, to override in part.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;

import java.util.Map;

public class QBRTCClientSessionCallbacksImpl implements QBRTCClientSessionCallbacks {
    @Override
    public void onReceiveNewSession(QBRTCSession session) {
    }

    @Override
    public void onUserNoActions(QBRTCSession session, Integer userId) {
    }

    @Override
    public void onSessionStartClose(QBRTCSession session) {
    }

    @Override
    public void onUserNotAnswer(QBRTCSession session, Integer userId) {
    }

    @Override
    public void onCallRejectByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
    }

    @Override
    public void onSessionClosed(QBRTCSession session) {
    }
}
