// Stands in for the QuickBlox UI kit: a full-screen player for the Uri in the "video_uri" extra.
package com.quickblox.ui.kit.chatmessage.adapter.media.video.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity {
    public static final String EXTRA_VIDEO_URI = "video_uri";

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android's VideoView plays here, where the QuickBlox UI kit plays video with ExoPlayer.
        videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        setContentView(videoView);
        Uri uri = getIntent().getParcelableExtra(EXTRA_VIDEO_URI);
        if (uri != null) {
            videoView.setVideoURI(uri);
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }
}
