// Stands in for the QuickBlox SDK (core): upload progress, 0-100, called on the main thread.
package com.quickblox.core;

public interface QBProgressCallback {
    void onProgressUpdate(int progress);
}
