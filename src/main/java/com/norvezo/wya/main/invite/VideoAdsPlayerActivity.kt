/*
 * Plays one video, given as a Uri in the intent extra "video_uri", in an ExoPlayer view, and
 * closes the activity when playback ends or the cancel button is tapped. The player is created and
 * released with the lifecycle: from onStart to onStop above API 23, and from onResume to onPause
 * at 23 and below. Releasing saves the window, position and play-when-ready flag, and the next
 * initialization restores them. Listeners toggle a buffering spinner and, for videos with an
 * unapplied 90 or 270 degree rotation, transform the TextureView.
 */
package com.norvezo.wya.main.invite

import android.content.pm.ActivityInfo
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.tasks.Task
import com.quickblox.ui.kit.chatmessage.adapter.media.utils.ExoPlayerEventListenerImpl
import com.quickblox.ui.kit.chatmessage.adapter.media.utils.SimpleExoPlayerInitializer
import com.quickblox.ui.kit.chatmessage.adapter.media.utils.VideoRendererEventListenerImpl
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.main.core.MainData
import com.norvezo.wya.main.core.MainPresenter
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.Toaster

class VideoAdsPlayerActivity : BaseActivity<MainData.View, MainData.Presenter>(), MainData.View {

    private val EXTRA_VIDEO_URI = "video_uri"
    private var videoUri: Uri? = null
    private var player: SimpleExoPlayer? = null
    private var simpleExoPlayerView: SimpleExoPlayerView? = null
    /**
     * Starts true in initFields; after a release it holds the player's last playWhenReady, so a
     * video paused by the user stays paused when the player is rebuilt.
     */
    private var shouldAutoPlay: Boolean = false
    /**
     * Starts at 0 rather than C.INDEX_UNSET, so even the first initialization seeks to window 0,
     * position 0.
     */
    private var resumeWindow: Int = 0
    private var resumePosition: Long = 0
    private var textureView: TextureView? = null

    private var mPresenter = MainPresenter() as MainData.Presenter

    override fun getMPresenter() = mPresenter

    override fun getSnackbarAnchorView(): View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_video_ads)


        // initViews must run before the player is built in onStart or onResume, because
        // initializePlayer dereferences simpleExoPlayerView with !!.
        initViews()

        initFields()
    }

    public override fun onStart() {
        super.onStart()
        // From API 24 an activity can stay visible while paused in multi-window mode, so the
        // player lives from onStart to onStop there.
        if (Util.SDK_INT > 23) {
            initializePlayer()
        }
    }

    public override fun onResume() {
        super.onResume()
        // The null check also covers newer API levels when no player exists at this point.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer()
        }
    }

    public override fun onPause() {
        super.onPause()
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }

    public override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }

    private fun initFields() {
        videoUri = intent.getParcelableExtra(EXTRA_VIDEO_URI)
        shouldAutoPlay = true
    }

    private fun initViews() {
        simpleExoPlayerView = findViewById<View>(com.norvezo.wya.production.R.id.videoViewAds) as SimpleExoPlayerView
        // The cast requires the layout to give the player view a TextureView surface; any other
        // surface type makes it throw ClassCastException.
        textureView = simpleExoPlayerView!!.videoSurfaceView as TextureView

        findViewById<ImageButton>(R.id.btnVideoCancel).setOnClickListener { finish() }
    }

    private inner class PlayerStateListener : ExoPlayerEventListenerImpl() {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    findViewById<ProgressBar>(R.id.pbVideoAds).visibility = View.GONE
                }

                Player.STATE_BUFFERING -> {
                    findViewById<ProgressBar>(R.id.pbVideoAds).visibility = View.VISIBLE
                }

                Player.STATE_ENDED -> {
                    // Rewinds and pauses before finishing, so the release that follows saves
                    // position 0 with autoplay off.
                    setPlayerToStartPosition()
                    finish()
                }
            }
        }
    }

    private inner class VideoListener : VideoRendererEventListenerImpl() {
        private var rotationDegree: Int = 0

        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int,
                                        pixelWidthHeightRatio: Float) {
            // ExoPlayer reports here the rotation it did not apply itself, which must be applied
            // to the view instead.
            rotationDegree = unappliedRotationDegrees
            updateSurfaceViewIfNeed()
        }

        private fun needUpdateSurfaceView(): Boolean {
            return rotationDegree == 90 || rotationDegree == 270
        }

        private fun updateSurfaceViewIfNeed() {
            if (needUpdateSurfaceView()) {
                adjustSurfaceView()
                setCorrectRotation()
            }
        }

        private fun adjustSurfaceView() {
            // RESIZE_MODE_FILL stretches the video to the whole frame, so the scale in
            // setCorrectRotation works on the full view size.
            simpleExoPlayerView!!.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        }

        private fun setCorrectRotation() {
            val width = textureView!!.width
            val height = textureView!!.height

            val matrix = Matrix()
            matrix.reset()

            val centerX = width / 2
            val centerY = height / 2

            matrix.postRotate(rotationDegree.toFloat(), centerX.toFloat(), centerY.toFloat())

            // For a 1080x1920 view: rotation is about (540, 960), scaleDifference is 1920/1080 ≈
            // 1.78, so x is scaled by 0.5625 and y by 1.78, swapping the rotated frame's extents
            // to fill the view.
            val scaleDifference = height.toFloat() / width

            matrix.postScale(1 / scaleDifference, scaleDifference, centerX.toFloat(), centerY.toFloat())

            textureView!!.setTransform(matrix)
        }
    }

    private fun initializePlayer() {
        player = SimpleExoPlayerInitializer.initializeExoPlayer(this)
        player!!.addListener(PlayerStateListener())
        player!!.setVideoDebugListener(VideoListener())
        simpleExoPlayerView!!.player = player
        player!!.playWhenReady = shouldAutoPlay

        val haveResumePosition = resumeWindow != C.INDEX_UNSET
        if (haveResumePosition) {
            player!!.seekTo(resumeWindow, resumePosition)
        }

        val mediaSource = SimpleExoPlayerInitializer.buildMediaSource(videoUri, this)
        player!!.prepare(mediaSource)
    }

    private fun releasePlayer() {
        if (player != null) {
            shouldAutoPlay = player!!.playWhenReady
            updateResumePosition()
            player!!.release()
            player = null
        }
    }

    private fun updateResumePosition() {
        resumeWindow = player!!.currentWindowIndex
        // A window that cannot be seeked stores C.TIME_UNSET instead of a position; max(0, …)
        // keeps a negative current position from being saved.
        resumePosition = if (player!!.isCurrentWindowSeekable)
            Math.max(0, player!!.currentPosition)
        else
            C.TIME_UNSET
    }

    private fun setPlayerToStartPosition() {
        player!!.seekTo(0)
        player!!.playWhenReady = false
    }

    private fun setScreenOrientationPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun showMessage(msg: String) {
    }

    override fun onComplete(task: Task<*>) {
    }

    /**
     * Only family responses give visible feedback here; the other view callbacks do nothing on
     * this screen.
     */
    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
    }
}
