// Stand-in for ExoPlayer 2's VideoRendererEventListener.
package com.google.android.exoplayer2.video;

/**
 * The real ExoPlayer interface has more callbacks.
 */
public interface VideoRendererEventListener {
    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }
}
