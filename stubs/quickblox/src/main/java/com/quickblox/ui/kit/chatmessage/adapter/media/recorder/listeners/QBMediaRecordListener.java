// Stands in for the QuickBlox UI kit: the outcome of an audio recording, on the main thread.
package com.quickblox.ui.kit.chatmessage.adapter.media.recorder.listeners;

import com.quickblox.ui.kit.chatmessage.adapter.media.recorder.exceptions.MediaRecorderException;

import java.io.File;

public interface QBMediaRecordListener {
    void onMediaRecorded(File file);

    void onMediaRecordError(MediaRecorderException e);

    void onMediaRecordClosed();
}
