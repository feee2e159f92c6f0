// Stands in for the QuickBlox UI kit: a video renderer listener that does nothing, to override in part.
package com.quickblox.ui.kit.chatmessage.adapter.media.utils;

import com.google.android.exoplayer2.video.VideoRendererEventListener;

public class VideoRendererEventListenerImpl implements VideoRendererEventListener {
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }
}
