// Stands in for the QuickBlox SDK (messages): subscribes this device to the session user's pushes.
package com.quickblox.messages.services;

import android.content.Context;
import android.provider.Settings;

import com.quickblox.backend.QBBackend;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBSubscription;

public class SubscribeService {
    /** Subscribes unless already subscribed (or always, when forced); the result goes to QBPushManager's listeners. */
    public static void subscribeToPushes(Context context, boolean force) {
        QBBackend backend = QBBackend.get();
        if (backend.getContext() == null) backend.setContext(context.getApplicationContext());
        try {
            int user = backend.sessionUser();
            String udid = deviceUdid(context);
            boolean subscribed = false;
            for (QBSubscription s : backend.getSubscriptions(user)) subscribed |= udid.equals(s.getDeviceUdid());
            if (!subscribed || force) {
                QBSubscription subscription = new QBSubscription(QBNotificationChannel.GCM);
                subscription.setEnvironment(QBEnvironment.PRODUCTION);
                subscription.setDeviceUdid(udid);
                // The registration ID is the device's ANDROID_ID, not a Firebase Cloud Messaging
                // token as the QuickBlox SDK subscribes with, so no real push can reach this
                // subscription.
                subscription.setRegistrationID(udid);
                backend.subscribe(user, subscription);
            }
            QBPushManager.getInstance().created();
        } catch (QBResponseException e) {
            QBPushManager.getInstance().failed(e, e.getHttpStatusCode());
        }
    }

    private static String deviceUdid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "device";
    }
}
