// Stands in for the QuickBlox SDK (video calls): a call between chat users, signalled through the in-memory service; no media.
package com.quickblox.videochat.webrtc;

import com.quickblox.backend.QBBackend;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QBRTCSession {
    private final String sessionID;
    private final Integer callerID;
    private final List<Integer> opponents;
    private final QBRTCTypes.QBConferenceType conferenceType;
    private Map<String, String> userInfo = new HashMap<>();
    private volatile QBRTCTypes.QBRTCSessionState state = QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_NEW;

    public QBRTCSession(String sessionID, Integer callerID, List<Integer> opponents, QBRTCTypes.QBConferenceType conferenceType) {
        this.sessionID = sessionID;
        this.callerID = callerID;
        this.opponents = new ArrayList<>(opponents);
        this.conferenceType = conferenceType;
    }

    public String getSessionID() {
        return sessionID;
    }

    public Integer getCallerID() {
        return callerID;
    }

    public List<Integer> getOpponents() {
        return opponents;
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return conferenceType;
    }

    public Map<String, String> getUserInfo() {
        return userInfo;
    }

    public QBRTCTypes.QBRTCSessionState getState() {
        return state;
    }

    public void setState(QBRTCTypes.QBRTCSessionState state) {
        this.state = state;
    }

    /** Rings the opponents. */
    public void startCall(Map<String, String> userInfo) {
        if (userInfo != null) this.userInfo = userInfo;
        QBBackend.get().startCall(this);
    }

    public void acceptCall(Map<String, String> userInfo) {
        QBBackend.get().answerCall(this, me(), QBBackend.CALL_ACCEPT, userInfo);
    }

    public void rejectCall(Map<String, String> userInfo) {
        QBBackend.get().answerCall(this, me(), QBBackend.CALL_REJECT, userInfo);
    }

    public void hangUp(Map<String, String> userInfo) {
        QBBackend.get().answerCall(this, me(), QBBackend.CALL_HANG_UP, userInfo);
    }

    private static int me() {
        QBUser user = QBChatService.getInstance().getUser();
        if (user == null) throw new IllegalStateException("Chat is not logged in");
        return user.getId();
    }

    @Override
    public String toString() {
        return "QBRTCSession{id='" + sessionID + "', caller=" + callerID + ", opponents=" + opponents + ", type="
                + conferenceType + ", state=" + state + '}';
    }
}
