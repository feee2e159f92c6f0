// Stands in for the QuickBlox SDK (messages): push subscriptions and events on the in-memory service.
package com.quickblox.messages;

import com.quickblox.backend.QBBackend;
import com.quickblox.core.server.Performer;
import com.quickblox.core.server.QBTask;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;

public class QBPushNotifications {
    public static Performer<ArrayList<QBSubscription>> createSubscription(QBSubscription subscription) {
        return new QBTask<>(b -> QBBackend.get().subscribe(QBBackend.get().sessionUser(), subscription));
    }

    public static Performer<ArrayList<QBSubscription>> getSubscriptions() {
        return new QBTask<>(b -> QBBackend.get().getSubscriptions(QBBackend.get().sessionUser()));
    }

    public static Performer<Void> deleteSubscription(int id) {
        return new QBTask<>(b -> {
            QBBackend.get().unsubscribe(QBBackend.get().sessionUser(), id);
            return null;
        });
    }

    /** Sends the event's push to its users; one addressed to this device's user reaches the app's push service. */
    public static Performer<QBEvent> createEvent(QBEvent event) {
        return new QBTask<>(b -> QBBackend.get().createEvent(QBBackend.get().sessionUser(), event));
    }
}
