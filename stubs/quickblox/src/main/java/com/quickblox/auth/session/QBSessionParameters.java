// Stands in for the QuickBlox SDK (auth): the user a session was created for.
package com.quickblox.auth.session;

public class QBSessionParameters {
    private final Integer userId;
    private final String userLogin;

    public QBSessionParameters(Integer userId, String userLogin) {
        this.userId = userId;
        this.userLogin = userLogin;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getUserLogin() {
        return userLogin;
    }
}
