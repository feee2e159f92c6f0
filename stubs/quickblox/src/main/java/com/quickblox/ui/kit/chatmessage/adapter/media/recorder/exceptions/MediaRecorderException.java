// Stands in for the QuickBlox UI kit: a failed audio recording.
package com.quickblox.ui.kit.chatmessage.adapter.media.recorder.exceptions;

public class MediaRecorderException extends Exception {
    public MediaRecorderException(String message, Throwable cause) {
        super(message, cause);
    }
}
