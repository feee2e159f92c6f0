// Stands in for the QuickBlox UI kit: what the adapter's audio player does.
package com.quickblox.ui.kit.chatmessage.adapter.listeners;

import android.net.Uri;

import com.google.android.exoplayer2.ExoPlaybackException;

public interface QBMediaPlayerListener {
    void onStart(Uri uri);

    void onResume(Uri uri);

    void onPause(Uri uri);

    void onStop(Uri uri);

    void onPlayerError(ExoPlaybackException error);
}
