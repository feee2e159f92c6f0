// Stands in for the QuickBlox UI kit: plays one audio attachment at a time with Android's MediaPlayer.
package com.quickblox.ui.kit.chatmessage.adapter.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.quickblox.ui.kit.chatmessage.adapter.listeners.QBMediaPlayerListener;

import java.io.IOException;

public class SingleMediaManager {
    private final Context context;
    private QBMediaPlayerListener listener;
    private MediaPlayer player;
    private Uri current;

    public SingleMediaManager(Context context) {
        this.context = context;
    }

    public void setMediaPlayerListener(QBMediaPlayerListener listener) {
        this.listener = listener;
    }

    /** Plays the uri; for the uri already playing, pauses or resumes it. */
    public void playMedia(Uri uri) {
        if (player != null && uri.equals(current)) {
            if (player.isPlaying()) {
                player.pause();
                if (listener != null) listener.onPause(uri);
            } else {
                player.start();
                if (listener != null) listener.onResume(uri);
            }
            return;
        }
        stopAnyPlayback();
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(context, uri);
            mp.setOnCompletionListener(done -> stopAnyPlayback());
            mp.prepare();
            mp.start();
        } catch (IOException | RuntimeException e) {
            mp.release();
            // MediaPlayer failures are wrapped as a source ExoPlaybackException so the listener's
            // ExoPlayer-typed callback still receives them; the UI kit's own ExoPlayer would raise
            // such errors itself.
            IOException cause = e instanceof IOException ? (IOException) e : new IOException(e);
            if (listener != null) listener.onPlayerError(ExoPlaybackException.createForSource(cause));
            return;
        }
        player = mp;
        current = uri;
        if (listener != null) listener.onStart(uri);
    }

    public void stopAnyPlayback() {
        if (player == null) return;
        player.release();
        player = null;
        Uri stopped = current;
        current = null;
        if (listener != null) listener.onStop(stopped);
    }
}
