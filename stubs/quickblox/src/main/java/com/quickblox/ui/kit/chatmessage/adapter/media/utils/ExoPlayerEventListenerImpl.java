// Stands in for the QuickBlox UI kit: a player listener that does nothing, to override in part.
package com.quickblox.ui.kit.chatmessage.adapter.media.utils;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;

public class ExoPlayerEventListenerImpl implements Player.EventListener {
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
    }
}
