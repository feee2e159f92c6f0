/*
 * Plays a muted video from the "url_" argument in an ExoPlayer view and hides itself when the
 * cancel button is pressed or playback ends; on end it also posts CloseFullScreen. initViews2
 * attaches the presenter, caches the player's TextureView and parses the URI. Lifecycle callbacks
 * then create and release the player: onStart/onStop above SDK 23, and onResume/onPause at 23 or
 * below. releasePlayer saves play-when-ready, window and position, so the next initializePlayer
 * resumes from there. The ForgotPassword view callbacks at most show a snackbar or toast.
 */
package com.norvezo.wya.main.invite

import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.TextureView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.util.Util
import com.quickblox.ui.kit.chatmessage.adapter.media.utils.ExoPlayerEventListenerImpl
import com.quickblox.ui.kit.chatmessage.adapter.media.utils.SimpleExoPlayerInitializer
import com.quickblox.ui.kit.chatmessage.adapter.media.utils.VideoRendererEventListenerImpl
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseFragment
import com.norvezo.wya.base.BaseMvpView
import com.norvezo.wya.main.event_bus.CloseFullScreen
import com.norvezo.wya.main.event_bus.VideoPlayerVolumeState
import com.norvezo.wya.main.forgot_password.ForgotPassword
import com.norvezo.wya.main.forgot_password.ForgotPasswordPresenter
import com.norvezo.wya.model.ForgotPasswordModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility

import de.hdodenhof.circleimageview.CircleImageView

import org.greenrobot.eventbus.Subscribe

class FullScreenVideoFragment : BaseFragment<ForgotPassword.View, ForgotPassword.Presenter>(), ForgotPassword.View {

    var TAG = FullScreenVideoFragment::class.java.getCanonicalName()

    var mPresenter: ForgotPassword.Presenter = ForgotPasswordPresenter()
    var mView: ForgotPassword.View = this

    private var player: SimpleExoPlayer? = null
    private var shouldAutoPlay: Boolean = false
    private var videoUri: Uri? = null
    /**
     * Starts at 0 rather than C.INDEX_UNSET, so the first initializePlayer already seeks to window
     * 0 at position 0.
     */
    private var resumeWindow: Int = 0
    private var resumePosition: Long = 0

    private var textureView: TextureView? = null


    private fun initFields() {

        // Requires arguments to be set; the !! throws otherwise.
        videoUri = Uri.parse(arguments!!.getString("url_"))

        // Makes the first prepared player start playing; releasePlayer later overwrites it with
        // the player's own play-when-ready state.
        shouldAutoPlay = true
        view!!.findViewById<ImageButton>(R.id.btnVideoCancel).setOnClickListener {

            // Hiding only changes visibility and leaves the fragment added, so this does not
            // trigger onPause/onStop or release the player.
            fragmentManager!!.beginTransaction().hide(this@FullScreenVideoFragment).commit()

        }

    }


    private fun initViews() {

        val playerView = view!!.findViewById<SimpleExoPlayerView>(R.id.videoViewAds)
        // The cast throws ClassCastException if the player view's surface is not a TextureView;
        // setCorrectRotation relies on this field.
        textureView = playerView.videoSurfaceView as TextureView
    }

    private fun initializePlayer() {

        // Builds a fresh player on each call, so every call must be balanced by releasePlayer
        // before the next one.
        player = SimpleExoPlayerInitializer.initializeExoPlayer(context)
        player!!.addListener(PlayerStateListener())
        player!!.setVideoDebugListener(VideoListener())

        val playerView = view!!.findViewById<SimpleExoPlayerView>(R.id.videoViewAds)
        playerView.setPlayer(player)
        player!!.setPlayWhenReady(shouldAutoPlay)
        // Volume is forced to 0 on every initialization, so playback is always muted.
        player!!.setVolume(0f)

        // Seeks before prepare so playback resumes where it stopped: after a stop at window 0,
        // 12000 ms, this calls seekTo(0, 12000).
        if (resumeWindow != C.INDEX_UNSET) {

            player!!.seekTo(resumeWindow, resumePosition)
        }

        // Uses videoUri, which initFields must have parsed already.
        val mediaSource = SimpleExoPlayerInitializer.buildMediaSource(videoUri, context)
        player!!.prepare(mediaSource)
    }

    private fun releasePlayer() {

        if (player != null) {

            // Saving the player's play-when-ready state keeps a paused video paused after the
            // player is rebuilt.
            shouldAutoPlay = player!!.getPlayWhenReady()
            updateResumePosition()
            player!!.release()
            player = null
        }
    }

    private fun setPlayerToStartPosition() {

        // Used on playback end: rewinds and pauses so the hidden fragment does not keep playing.
        player!!.seekTo(0)
        player!!.setPlayWhenReady(false)

    }

    private fun updateResumePosition() {
        resumeWindow = player!!.getCurrentWindowIndex()
        // Unseekable windows store C.TIME_UNSET, and Math.max turns a negative position such as
        // -50 into 0.
        resumePosition = if (player!!.isCurrentWindowSeekable) Math.max(0, player!!.getCurrentPosition()) else C.TIME_UNSET
    }

    override fun initViews2(savedInstanceState: Bundle?, view: View) {
        // Needed for onOptionsItemSelected to receive the home item.
        setHasOptionsMenu(true)

        mPresenter.attachView(mView)

        initViews()

        initFields()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_video_ads
    }

    override fun bindToolbarViews(title: TextView, subtitle: TextView?, ivNotification: ImageView, ivSearch: ImageView, ivAdd: ImageView, layout: RelativeLayout?, avatar: CircleImageView?, badge: TextView?) {

    }

    /**
     * The cast throws if the host activity is not a BaseActivity.
     */
    override fun showMessage(msg: String) {
        if (activity != null) {
            (activity as BaseActivity<*, *>).showSnackbar(msg)
        }
    }

    override fun error(message: String?) {

    }

    override fun showUpdatedData(forgotPasswordModel: ForgotPasswordModel) {

        if (activity != null) {
            (activity as BaseActivity<*, *>).showSnackbar(forgotPasswordModel.message!!)
        }
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item!!.itemId) {

            android.R.id.home -> {

                Utility.hideKeyboard(activity)

                // This transaction only sets animations and has no operations; popBackStack below
                // does the actual navigation.
                fragmentManager!!.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                        .commit()

                fragmentManager!!.popBackStack()
                return true
            }

        }

        return false
    }

    override fun onPause() {
        super.onPause()
        // At SDK 23 and below the player lives between onResume and onPause. Above 23 it lives
        // between onStart and onStop, so it keeps running while visible but paused.
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        // On newer SDKs onStart normally creates the player already; the null check only rebuilds
        // it if it is missing.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer()
        }
    }

    override fun onStart() {
        super.onStart()
        // The check avoids registering twice when onStart repeats without a matching onStop.
        if (!eventBus!!.isRegistered(this))eventBus!!.register(this)

        if (Util.SDK_INT > 23) {
            initializePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        eventBus!!.unregister(this)

        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }

    private inner class PlayerStateListener : ExoPlayerEventListenerImpl() {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {

                Player.STATE_IDLE -> Unit

                Player.STATE_BUFFERING -> {
                    // Shows the spinner while buffering; STATE_READY hides it again.
                    view!!.findViewById<ProgressBar>(R.id.pbVideoAds).visibility = View.VISIBLE

                }

                Player.STATE_READY -> {

                    view!!.findViewById<ProgressBar>(R.id.pbVideoAds).visibility = View.GONE

                }

                Player.STATE_ENDED -> {

                    // Rewinds and pauses first, then hides, then notifies subscribers through
                    // CloseFullScreen.
                    setPlayerToStartPosition()

                    fragmentManager!!.beginTransaction().hide(this@FullScreenVideoFragment).commit()

                    eventBus!!.post(CloseFullScreen())

                }
            }
        }

    }

    private inner class VideoListener : VideoRendererEventListenerImpl() {

        /**
         * Holds the last rotation the player left for the view to apply.
         */
        private var rotationDegree: Int = 0

        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
            rotationDegree = unappliedRotationDegrees
            updateSurfaceViewIfNeed()
        }

        private fun updateSurfaceViewIfNeed() {
            if (needUpdateSurfaceView()) {

                adjustSurfaceView()
                setCorrectRotation()
            }
        }

        private fun needUpdateSurfaceView(): Boolean {
            // Only quarter turns swap width and height; 0 and 180 degrees leave the surface
            // untouched.
            return rotationDegree == 90 || rotationDegree == 270
        }

        private fun adjustSurfaceView() {
            val playerView = view!!.findViewById<SimpleExoPlayerView>(R.id.videoViewAds)
            // FILL makes the frame cover the whole view before the matrix rotates it.
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL)

        }

        private fun setCorrectRotation() {

            val surfaceView = textureView

            val width = surfaceView!!.width
            val height = surfaceView.height

            val matrix = Matrix()
            matrix.reset()
            //find the center point
            val centerX = width / 2
            val centerY = height / 2

            //rotate
            matrix.postRotate(rotationDegree.toFloat(), centerX.toFloat(), centerY.toFloat())

            //stretch the rotated frame back to the view's bounds
            val baseRatio = height.toFloat() / width //base ratio
            // For example, a 1080x1920 view gives baseRatio 1.778. Rotating 90 degrees about (540,
            // 960) yields a 1920x1080 frame, which scaleX 0.5625 and scaleY 1.778 stretch back to
            // 1080x1920.
            val scaleX = 1 / baseRatio
            val scaleY = baseRatio
            matrix.postScale(scaleX, scaleY, centerX.toFloat(), centerY.toFloat())//scale

            surfaceView.setTransform(matrix)

        }
    }

    // EventBus

    @Subscribe
    fun onEvent(event: Any) {

        // The subscriber receives every posted event type and logs each one.
        Log.i(TAG, "onEvent")

        if (event is VideoPlayerVolumeState) {

        }
    }

    /**
     * Seeks to the given millisecond position in window resumeWindow and starts playback. It
     * requires a live player, since the !! throws between release and the next initialization.
     */
    fun setCurrentVideoPosition(setCurrentVideoPosition: Long) {

        Log.e(TAG, "setCurrentVideoPosition:$setCurrentVideoPosition")
        player!!.seekTo(setCurrentVideoPosition)
        player!!.seekTo(resumeWindow,setCurrentVideoPosition)
        player!!.setPlayWhenReady(true)

    }
}
