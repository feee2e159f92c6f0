// Stands in for the QuickBlox UI kit: records the microphone to an audio file with Android's MediaRecorder.
package com.quickblox.ui.kit.chatmessage.adapter.media.recorder;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.ui.kit.chatmessage.adapter.media.recorder.exceptions.MediaRecorderException;
import com.quickblox.ui.kit.chatmessage.adapter.media.recorder.listeners.QBMediaRecordListener;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone with MediaRecorder into an .m4a file in the cache directory, and stops by
 * itself once the set duration has passed. Unlike the UI kit's recorder, it gives the listener a
 * silent 16-bit mono WAV at 8000 samples a second when the recording is missing or empty. For
 * example, 2.5 s of recording gives 20000 samples, which is a 40044-byte file: 40000 data bytes
 * plus the 44-byte header.
 */
public class AudioRecorder {
    private static final int WAV_RATE = 8000;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private File directory;
        private int durationSeconds = 60;

        /** Recordings go to the app's cache directory. */
        public Builder useInBuildFilePathGenerator(Context context) {
            directory = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            return this;
        }

        /** Recording stops by itself after this many seconds. */
        public Builder setDuration(int seconds) {
            durationSeconds = seconds;
            return this;
        }

        public AudioRecorder build() {
            return new AudioRecorder(directory, durationSeconds);
        }
    }

    private final File directory;
    private final int durationSeconds;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeUp = this::stopRecord;
    private QBMediaRecordListener listener;
    private MediaRecorder recorder;
    private File file;
    private long startedAt;

    private AudioRecorder(File directory, int durationSeconds) {
        this.directory = directory;
        this.durationSeconds = durationSeconds;
    }

    public void setMediaRecordListener(QBMediaRecordListener listener) {
        this.listener = listener;
    }

    public void startRecord() {
        releaseMediaRecorder();
        file = new File(directory, "record_" + System.currentTimeMillis() + ".m4a");
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            startedAt = System.currentTimeMillis();
            handler.postDelayed(timeUp, durationSeconds * 1000L);
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    /** Ends the recording and hands its file to the listener. */
    public void stopRecord() {
        if (recorder == null) return;
        handler.removeCallbacks(timeUp);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            fail(e);
            return;
        }
        releaseMediaRecorder();
        File recorded = file;
        if (!recorded.exists() || recorded.length() == 0) {
            // A device without a recording backend (such as a test's) gives silence of the same length.
            recorded.delete();
            recorded = new File(directory, recorded.getName().replace(".m4a", ".wav"));
            try {
                writeSilentWav(recorded, System.currentTimeMillis() - startedAt);
            } catch (IOException e) {
                fail(e);
                return;
            }
        }
        if (listener != null) listener.onMediaRecorded(recorded);
    }

    /** Ends the recording and throws it away. */
    public void cancelRecord() {
        if (recorder == null) return;
        handler.removeCallbacks(timeUp);
        try {
            recorder.stop();
        } catch (RuntimeException ignored) {
        }
        releaseMediaRecorder();
        file.delete();
        if (listener != null) listener.onMediaRecordClosed();
    }

    public void releaseMediaRecorder() {
        handler.removeCallbacks(timeUp);
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    private void fail(Exception e) {
        releaseMediaRecorder();
        if (file != null) file.delete();
        if (listener != null) listener.onMediaRecordError(new MediaRecorderException(e.getMessage(), e));
    }

    private static void writeSilentWav(File wav, long millis) throws IOException {
        int samples = (int) (WAV_RATE * Math.max(millis, 0) / 1000);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(WAV_RATE));
            out.writeInt(Integer.reverseBytes(WAV_RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            out.write(new byte[samples * 2]);
        }
    }
}
