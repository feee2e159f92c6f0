// Stands in for the QuickBlox SDK (auth): a REST session, of the application or of a user.
package com.quickblox.auth.session;

public class QBSession {
    private final String token;
    private final Integer userId;
    private final String applicationId;

    public QBSession(String token, Integer userId, String applicationId) {
        this.token = token;
        this.userId = userId;
        this.applicationId = applicationId;
    }

    public String getToken() {
        return token;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String toString() {
        return "QBSession{token='" + token + "', userId=" + userId + ", applicationId=" + applicationId + '}';
    }
}
