// Stands in for the QuickBlox SDK (messages): base of the app's push service; the in-memory service delivers pushes through it.
package com.quickblox.messages.services.fcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class QBFcmPushListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Hands a push with this data to the app's service that extends this class (as declared in its
     * manifest), as the push system would: created, given the message, destroyed. Returns whether one took it.
     */
    public static boolean deliver(Context context, Map<String, String> data) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services == null) return false;
            for (ServiceInfo s : info.services) {
                Class<?> type = Class.forName(s.name, true, context.getClassLoader());
                if (!QBFcmPushListenerService.class.isAssignableFrom(type)) continue;
                QBFcmPushListenerService service = (QBFcmPushListenerService) type.getDeclaredConstructor().newInstance();
                service.attachBaseContext(context);
                service.onCreate();
                Bundle bundle = new Bundle();
                for (Map.Entry<String, String> e : data.entrySet()) bundle.putString(e.getKey(), e.getValue());
                service.onMessageReceived(new RemoteMessage(bundle));
                service.onDestroy();
                return true;
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot start the push service", e);
        }
        return false;
    }
}
