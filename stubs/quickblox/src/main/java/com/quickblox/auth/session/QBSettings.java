// Stands in for the QuickBlox SDK (auth): application credentials, endpoints and the app's Context.
package com.quickblox.auth.session;

import android.content.Context;

import com.quickblox.backend.QBBackend;
import com.quickblox.core.ServiceZone;

public class QBSettings {
    private static final QBSettings INSTANCE = new QBSettings();

    private String applicationId;
    private String authorizationKey;
    /**
     * Only the application id is ever read back in this stub; the key and secret are kept but
     * unused, while the SDK uses them to sign its session requests.
     */
    private String authorizationSecret;
    private String accountKey;
    private String apiEndpoint = "https://api.quickblox.com";
    private String chatEndpoint = "chat.quickblox.com";
    private ServiceZone zone = ServiceZone.PRODUCTION;

    public static QBSettings getInstance() {
        return INSTANCE;
    }

    public QBSettings init(Context context, String applicationId, String authorizationKey, String authorizationSecret) {
        this.applicationId = applicationId;
        this.authorizationKey = authorizationKey;
        this.authorizationSecret = authorizationSecret;
        QBBackend.get().setContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return this;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public void setEndpoints(String apiDomain, String chatDomain, ServiceZone zone) {
        apiEndpoint = apiDomain.startsWith("http") ? apiDomain : "https://" + apiDomain;
        chatEndpoint = chatDomain;
        this.zone = zone;
    }

    public String getApiEndpoint() {
        return apiEndpoint;
    }

    public String getChatEndpoint() {
        return chatEndpoint;
    }

    public ServiceZone getZone() {
        return zone;
    }

    public void setZone(ServiceZone zone) {
        this.zone = zone;
    }
}
