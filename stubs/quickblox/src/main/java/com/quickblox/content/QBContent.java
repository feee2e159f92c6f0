// Stands in for the QuickBlox SDK (content): uploads a file to the in-memory service, which keeps its bytes.
package com.quickblox.content;

import com.quickblox.backend.QBBackend;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.server.Performer;
import com.quickblox.core.server.QBTask;

import java.io.File;

public class QBContent {
    public static Performer<QBFile> uploadFileTask(File file, boolean publicAccess, String tags, QBProgressCallback progress) {
        return new QBTask<>(b -> {
            QBFile uploaded = QBBackend.get().upload(QBBackend.get().sessionUser(), file, publicAccess);
            if (progress != null) QBBackend.post(() -> progress.onProgressUpdate(100));
            return uploaded;
        });
    }
}
