// Stands in for the QuickBlox SDK (core): a request, run now (perform) or with a callback (performAsync).
package com.quickblox.core.server;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public interface Performer<T> {
    T perform() throws QBResponseException;

    void performAsync(QBEntityCallback<T> callback);
}
