// Stands in for the QuickBlox SDK (auth): base of the service classes; knows the API endpoint.
package com.quickblox.auth.session;

public class BaseService {
    public static String getServiceEndpointURL() {
        return QBSettings.getInstance().getApiEndpoint();
    }
}
