// Stands in for the QuickBlox SDK (messages): tells listeners about SubscribeService's results, on the main thread.
package com.quickblox.messages.services;

import com.quickblox.backend.QBBackend;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBPushManager {
    public interface QBSubscribeListener {
        void onSubscriptionCreated();

        void onSubscriptionError(Exception e, int resultCode);

        void onSubscriptionDeleted(boolean success);
    }

    private static final QBPushManager INSTANCE = new QBPushManager();

    private final Set<QBSubscribeListener> listeners = new CopyOnWriteArraySet<>();

    public static QBPushManager getInstance() {
        return INSTANCE;
    }

    public void addListener(QBSubscribeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(QBSubscribeListener listener) {
        listeners.remove(listener);
    }

    void created() {
        for (QBSubscribeListener l : listeners) QBBackend.post(l::onSubscriptionCreated);
    }

    void failed(Exception e, int code) {
        for (QBSubscribeListener l : listeners) QBBackend.post(() -> l.onSubscriptionError(e, code));
    }
}
