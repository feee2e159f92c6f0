// Stands in for the QuickBlox SDK (core): a request answered by the in-memory service; callbacks go to the main thread.
package com.quickblox.core.server;

import android.os.Bundle;

import com.quickblox.backend.QBBackend;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public class QBTask<T> implements Performer<T> {
    /** The request's work; it may add response details to the bundle, which is null in perform(). */
    public interface Work<T> {
        T run(Bundle bundle) throws QBResponseException;
    }

    private final Work<T> work;
    private final Bundle bundle;

    public QBTask(Work<T> work) {
        this(work, null);
    }

    /** The given bundle (when not null) is the one passed to the callback. */
    public QBTask(Work<T> work, Bundle bundle) {
        this.work = work;
        this.bundle = bundle;
    }

    @Override
    public T perform() throws QBResponseException {
        return work.run(null);
    }

    @Override
    public void performAsync(QBEntityCallback<T> callback) {
        deliver(work, bundle != null ? bundle : new Bundle(), callback);
    }

    public static <T> void deliver(Work<T> work, Bundle bundle, QBEntityCallback<T> callback) {
        try {
            T result = work.run(bundle);
            QBBackend.post(() -> callback.onSuccess(result, bundle));
        } catch (QBResponseException e) {
            QBBackend.post(() -> callback.onError(e));
        }
    }
}
