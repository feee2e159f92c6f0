// Stand-in for ExoPlayer 2's SimpleExoPlayer: decodes nothing; reads the media's length and video size with MediaMetadataRetriever, goes buffering then ready, and while playing reaches ended after that length.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            position = duration;
            setState(STATE_ENDED);
        }
    };
    private VideoRendererEventListener videoListener;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long duration = C.TIME_UNSET;
    private long position;
    private long startedAt;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
        videoListener = listener;
    }

    public void prepare(final MediaSource source) {
        handler.removeCallbacksAndMessages(null);
        duration = C.TIME_UNSET;
        setState(STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike ExoPlayer, which loads on its own playback thread, this reads metadata on
                // the main looper, so an http or https source blocks that thread while it is
                // fetched.
                load(source.getUri());
            }
        });
    }

    private void load(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int width, height, rotation;
        try {
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                retriever.setDataSource(uri.toString(), new HashMap<String, String>());
            } else {
                retriever.setDataSource(context, uri);
            }
            // A missing or unreadable length becomes 0 here, while ExoPlayer reports C.TIME_UNSET
            // for an unknown duration.
            duration = number(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
            width = (int) number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            height = (int) number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            rotation = (int) number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        } catch (RuntimeException e) {
            state = STATE_IDLE;
            // The state drops to idle without onPlayerStateChanged, while ExoPlayer also reports
            // that change to its listeners.
            for (EventListener l : listeners) l.onPlayerError(ExoPlaybackException.createForSource(new IOException(e)));
            return;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
        position = Math.min(position, duration);
        // The pixel ratio is always 1 here, not read from the stream as ExoPlayer does.
        if (width > 0 && height > 0 && videoListener != null) videoListener.onVideoSizeChanged(width, height, rotation, 1f);
        setState(STATE_READY);
        schedule();
    }

    private static long number(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void setState(int newState) {
        state = newState;
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, newState);
    }

    /** While ready and playing, the end is due after the rest of the media's length. */
    private void schedule() {
        handler.removeCallbacks(end);
        if (state == STATE_READY && playWhenReady) {
            startedAt = SystemClock.uptimeMillis();
            handler.postDelayed(end, Math.max(0, duration - position));
        }
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady == this.playWhenReady) return;
        position = getCurrentPosition();
        this.playWhenReady = playWhenReady;
        schedule();
        setState(state);
    }

    public void seekTo(long positionMs) {
        seekTo(0, positionMs);
    }

    /** There is one window, so windowIndex is always 0. */
    public void seekTo(int windowIndex, long positionMs) {
        position = positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs);
        if (duration != C.TIME_UNSET) position = Math.min(position, duration);
        if (state == STATE_ENDED && position < duration) setState(STATE_READY);
        schedule();
    }

    public long getCurrentPosition() {
        if (state != STATE_READY || !playWhenReady) return position;
        // The position is wall-clock time since play began, with no decoding behind it.
        return Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    public long getDuration() {
        return duration;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public boolean isCurrentWindowSeekable() {
        return duration != C.TIME_UNSET;
    }

    /** No sound is made, so there is nothing to turn down. */
    public void setVolume(float volume) {
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        videoListener = null;
        state = STATE_IDLE;
    }
}
