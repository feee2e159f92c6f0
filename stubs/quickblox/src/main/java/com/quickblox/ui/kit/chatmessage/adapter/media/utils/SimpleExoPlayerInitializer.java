// Stands in for the QuickBlox UI kit: makes an ExoPlayer and the media source of a Uri.
package com.quickblox.ui.kit.chatmessage.adapter.media.utils;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayerInitializer {
    public static SimpleExoPlayer initializeExoPlayer(Context context) {
        return ExoPlayerFactory.newSimpleInstance(context);
    }

    public static MediaSource buildMediaSource(Uri uri, Context context) {
        return new ExtractorMediaSource(uri);
    }
}
