/*
 * Runs one chat conversation. It takes a QBChatDialog from the launching intent, joins it first
 * when it is a group, loads its history into a CustomMessageAdapter, and then appends live
 * messages that ChatMessageListener delivers. Typed text, picked images and videos, recorded audio
 * and the current location all end in sendChatMessage, which sends over the dialog and then posts
 * a push event to the other occupants. For private dialogs it asks the presenter for the
 * friendship status and closes the screen through a dialog when the users are unfriended or
 * blocked. The lifecycle callbacks register and remove the event bus subscription, the connection
 * listener and the message listener in pairs.
 */
package com.norvezo.wya.main.chat

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.support.annotation.RequiresApi
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v4.util.Pair
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Chronometer
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.gms.tasks.Task
import com.quickblox.chat.QBChatService
import com.quickblox.chat.exception.QBChatException
import com.quickblox.chat.model.QBAttachment
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.model.QBDialogType
import com.quickblox.content.model.QBFile
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.QBProgressCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.helper.StringifyArrayList
import com.quickblox.messages.QBPushNotifications
import com.quickblox.messages.model.QBEnvironment
import com.quickblox.messages.model.QBEvent
import com.quickblox.messages.model.QBEventType
import com.quickblox.messages.model.QBNotificationType
import com.quickblox.ui.kit.chatmessage.adapter.QBMessagesAdapter
import com.quickblox.ui.kit.chatmessage.adapter.listeners.QBChatMessageLinkClickListener
import com.quickblox.ui.kit.chatmessage.adapter.listeners.QBLinkPreviewClickListener
import com.quickblox.ui.kit.chatmessage.adapter.listeners.QBMediaPlayerListener
import com.quickblox.ui.kit.chatmessage.adapter.listeners.StopAudioListener
import com.quickblox.ui.kit.chatmessage.adapter.media.SingleMediaManager
import com.quickblox.ui.kit.chatmessage.adapter.media.recorder.AudioRecorder
import com.quickblox.ui.kit.chatmessage.adapter.media.recorder.exceptions.MediaRecorderException
import com.quickblox.ui.kit.chatmessage.adapter.media.recorder.listeners.QBMediaRecordListener
import com.quickblox.ui.kit.chatmessage.adapter.media.recorder.view.QBRecordAudioButton
import com.quickblox.ui.kit.chatmessage.adapter.media.video.ui.VideoPlayerActivity
import com.quickblox.ui.kit.chatmessage.adapter.models.QBLinkPreview
import com.quickblox.ui.kit.chatmessage.adapter.utils.LocationUtils
import com.quickblox.ui.kit.chatmessage.adapter.utils.QBMessageTextClickMovement
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.quickblox.videochat.webrtc.QBRTCClient
import com.quickblox.videochat.webrtc.QBRTCTypes
import com.norvezo.wya.R
import com.norvezo.wya.adapters.CustomMessageAdapter
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.chat.video.CallActivity
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.main.user_profile.UserProfileActivity
import com.norvezo.wya.model.GetUserStatusModel
import com.norvezo.wya.model.GroupDetailModel
import com.norvezo.wya.model.QuickBloxDetailModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.UpdateDialogIdModel
import com.norvezo.wya.service.CallService
import com.norvezo.wya.utils.Constant
import com.norvezo.wya.utils.CurrentLocationUtils
import com.norvezo.wya.utils.ErrorUtils
import com.norvezo.wya.utils.InternalStorageContentProvider
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.PushNotificationSender
import com.norvezo.wya.utils.SharedPreferenceUtil
import com.norvezo.wya.utils.SystemPermissionHelper
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility
import com.norvezo.wya.utils.WebRtcSessionManager
import com.norvezo.wya.utils.chat.ChatHelper
import com.norvezo.wya.utils.imagepick.ImagePickHelper
import com.norvezo.wya.utils.imagepick.OnImagePickedListener
import com.norvezo.wya.utils.imagepick.fragment.ImageSourcePickDialogFragment
import com.norvezo.wya.utils.qb.QbChatDialogMessageListenerImp
import com.norvezo.wya.utils.qb.QbUsersHolder
import com.norvezo.wya.utils.qb.VerboseQbChatConnectionListener
import com.norvezo.wya.utils.widget.AttachmentPreviewAdapterView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Collections

import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.json.JSONObject

/**
 * Serves as the Chat.View that ChatPresenter reports to through the showUpdatedData overloads, and
 * as the OnImagePickedListener that receives files chosen in ImageSourcePickDialogFragment.
 */
class ChatDetailActivity : BaseActivity<Chat.View, Chat.Presenter>(), View.OnClickListener, Chat.View, OnImagePickedListener {
    private val TAG = ChatDetailActivity::class.java.simpleName
    /**
     * Created along with the activity and returned by getMPresenter. getUserStatus calls
     * loadUserStatus on it, and the two event handlers pass it, cast to BaseMvpPresenterImpl, to
     * the notification dialogs.
     */
    private var mPresenter: Chat.Presenter = ChatPresenter()
    override fun getMPresenter() = mPresenter
    /**
     * Read in onCreate from the serializable "dialogId" extra. Most methods dereference it with
     * !!, so they rely on that extra having been supplied.
     */
    private var qbChatDialog: QBChatDialog? = null
    /**
     * Passed to loadChatHistory as the number of messages to skip. Nothing here increases it, and
     * reconnectionSuccessful sets it back to 0 before a reload.
     */
    private var skipPagination = 0
    private var systemPermissionHelper: SystemPermissionHelper? = null
    private var imageSourcePickDialogFragment: ImageSourcePickDialogFragment? = null
    private var attachmentPreviewAdapter: AttachmentPreviewAdapter? = null
    private var audioRecorder: AudioRecorder? = null
    private var vibrator: Vibrator? = null
    private var chatConnectionListener: ConnectionListener? = null
    /**
     * Kept in a field so that releaseChat can remove the same instance that initQBChatDialog
     * added.
     */
    private var chatMessageListener: ChatMessageListener? = null
    /**
     * Stays null until the first history page arrives. While it is null, showMessage parks
     * incoming messages in unShownMessages. reconnectionSuccessful sets it back to null for GROUP
     * dialogs before rejoining.
     */
    private var chatAdapter: QBMessagesAdapter<QBChatMessage>? = null
    /**
     * Created lazily by showMessage. initChatAdapter drains it into the new adapter and then
     * clears it.
     */
    private var unShownMessages: ArrayList<QBChatMessage>? = null
    private var mediaManager: SingleMediaManager? = null
    /**
     * Every outgoing message carries this property with the value "1".
     */
    private val PROPERTY_SAVE_TO_HISTORY = "save_to_history"
    var mView : Chat.View = this
    /**
     * Holds the latest friendship status from showUpdatedData. It is null until the presenter
     * answers, and while it is null both onSendChatClick and the profile click skip their status
     * checks.
     */
    private var status : GetUserStatusModel.Status? = null
    /**
     * Created in onResume, and only once location permission is granted. sendLocation does nothing
     * while this is still null.
     */
    var currentLocation : CurrentLocationUtils? = null
    private var stopAudioListener : StopAudioListener? = null

    /**
     * Styles the shared toolbar for chat: back arrow, title, avatar, and a video call button that
     * is visible only for PRIVATE dialogs. The PRIVATE check dereferences qbChatDialog with !!, so
     * this must run after onCreate has read the dialog.
     */
    private fun setToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        // getImageUrl can also start a background user fetch that later calls
        // setToolbarTitleAndImage again with the fetched URL.
        if (qbChatDialog != null) {
            setToolbarTitleAndImage(getImageUrl())
        }
        findViewById<TextView>(R.id.txtToolbarTitle).setTextColor(ContextCompat.getColor(this, R.color.chat_toolbar_text))
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(ContextCompat.getColor(this, R.color.chat_toolbar_text))
        findViewById<TextView>(R.id.txtToolbarTitle).setTypeface(Typeface.DEFAULT)
        findViewById<TextView>(R.id.txtToolbarTitle).setTextSize(18f)
        findViewById<CircleImageView>(R.id.ivChatUser)!!.setVisibility(View.VISIBLE)
        findViewById<ImageView>(R.id.ivNotification).setVisibility(View.GONE)

        // For enum constants, === compares the same way as ==, so this is an ordinary type check.
        if (qbChatDialog!!.getType() === QBDialogType.PRIVATE) {
            findViewById<ImageView>(R.id.ivAdd).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.ivAdd).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.ivSearch).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlInvitation).visibility = View.GONE
        findViewById<ImageView>(R.id.ivSearch).setImageResource(R.drawable.ic_gallery)
        findViewById<ImageView>(R.id.ivAdd).setImageResource(R.drawable.ic_video)
        // These empty listeners are placeholders only. onCreate calls initEvents after setToolbar,
        // and initEvents sets this activity as the click listener for both views.
        findViewById<ImageView>(R.id.ivAdd).setOnClickListener(View.OnClickListener { })
        findViewById<TextView>(R.id.txtToolbarTitle).setOnClickListener(View.OnClickListener { })
    }

    /**
     * Sets the title to the dialog name and shows an avatar. An empty URL shows the default
     * picture in the txtFirstLetter view. Any other URL is loaded by Glide into ivChatUser: if the
     * load fails, the listener shows the default picture in txtFirstLetter, and if it succeeds,
     * txtFirstLetter is hidden so the loaded image shows. Each call also records the chat partner
     * through showPushNotification.
     */
    private fun setToolbarTitleAndImage(imageUrl: String) {
        showPushNotification()
        findViewById<TextView>(R.id.txtToolbarTitle).text = qbChatDialog!!.getName()
        Log.i(TAG, "imageUrl:" + imageUrl)
        if (imageUrl.isEmpty()) {
            Glide.with(this).load("https://images.example/profile-pic/default-avatar").into(findViewById<CircleImageView>(R.id.txtFirstLetter))
            findViewById<CircleImageView>(R.id.txtFirstLetter).visibility = View.VISIBLE
        } else {
            Glide.with(this).load(imageUrl).listener(object : RequestListener<String, GlideDrawable> {
                override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                    Glide.with(this@ChatDetailActivity).load("https://images.example/profile-pic/default-avatar").into(findViewById<CircleImageView>(R.id.txtFirstLetter))
                    findViewById<CircleImageView>(R.id.txtFirstLetter).visibility = View.VISIBLE
                    // Returning false leaves the rest of the failure handling for this target to
                    // Glide. The default picture has already been placed in the other view.
                    return false
                }

                override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                    findViewById<CircleImageView>(R.id.txtFirstLetter).visibility = View.GONE
                    // Hiding the fallback view on success keeps the default avatar from showing
                    // over the loaded one.
                    return false
                }
            })
                    .dontTransform()
                    .into(findViewById<CircleImageView>(R.id.ivChatUser))
        }
    }

    /**
     * A plain tap only shows the hold-to-record hint. Recording is driven by the press, release
     * and cancel events in RecordTouchListenerImpl.
     */
    fun onAudioClick(view: View) {
        showShortSnackBar(getString(R.string.hold_to_record_release_to_send))
    }

    /**
     * Builds a fresh dialog on each call, offering image, video and location. Each icon and its
     * label run the same action. Image and video both go through ImagePickHelper with request code
     * 721, the only code onImagePicked handles. The returned fragment is kept so that
     * onActivityResult and onRequestPermissionsResult can pass results on to it.
     */
    private fun initAttachmentDialog() {
        val dialog = Dialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth)
        val window = dialog.window
        window!!.setGravity(Gravity.BOTTOM)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog.setTitle(null)
        dialog.setContentView(R.layout.dialog_attachment)
        dialog.setCancelable(true)
        // A transparent window background, together with bottom gravity and full-size layout, lets
        // the dialog_attachment layout decide how the sheet looks.
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val btnImage = dialog.findViewById<ImageView>(R.id.btnImage)
        val tvImage = dialog.findViewById<TextView>(R.id.tvImage)
        val btnVideo = dialog.findViewById<ImageView>(R.id.btnVideo)
        val tvVideo = dialog.findViewById<TextView>(R.id.tvVideo)
        val btnLocation = dialog.findViewById<ImageView>(R.id.btnLocation)
        val tvLocation = dialog.findViewById<TextView>(R.id.tvLocation)
        tvImage!!.setOnClickListener {
            dialog.dismiss()
            imageSourcePickDialogFragment = ImagePickHelper().pickAnImage(this@ChatDetailActivity, 721, "image")
        }
        btnImage!!.setOnClickListener {
            dialog.dismiss()
            imageSourcePickDialogFragment = ImagePickHelper().pickAnImage(this@ChatDetailActivity, 721, "image")
        }
        tvVideo!!.setOnClickListener {
            dialog.dismiss()
            imageSourcePickDialogFragment = ImagePickHelper().pickAnImage(this@ChatDetailActivity, 721, "video")
        }
        btnVideo!!.setOnClickListener {
            dialog.dismiss()
            imageSourcePickDialogFragment = ImagePickHelper().pickAnImage(this@ChatDetailActivity, 721, "video")
        }
        tvLocation!!.setOnClickListener {
            dialog.dismiss()
            sendLocation()
        }
        btnLocation!!.setOnClickListener {
            dialog.dismiss()
            sendLocation()
        }
        dialog.show()
    }

    /**
     * Uses the recorder's own file path generator and passes 30 to setDuration. Finished or failed
     * recordings come back through QBMediaRecordListenerImpl.
     */
    private fun initAudioRecorder() {
        audioRecorder = AudioRecorder.newBuilder()
                .useInBuildFilePathGenerator(this)
                .setDuration(30)
                .build()

        audioRecorder!!.setMediaRecordListener(QBMediaRecordListenerImpl())
    }

    /**
     * Picks the start path by dialog type. GROUP and PUBLIC_GROUP dialogs are joined first and
     * load history only after a successful join. PRIVATE dialogs load history at once. Any other
     * type shows an error naming the type and closes the screen.
     */
    private fun initChat() {
        when (qbChatDialog!!.getType()) {
            QBDialogType.GROUP, QBDialogType.PUBLIC_GROUP -> joinGroupChat()
            QBDialogType.PRIVATE -> loadDialogUsers()
            else -> {
                val errorMessage = String.format("%s %s", getString(R.string.chat_unsupported_type), qbChatDialog!!.getType().name)
                Toaster.shortToast(errorMessage)
                finish()
            }
        }
    }

    /**
     * Receives a history page from loadChatHistory and reverses it in place, so the adapter gets
     * the messages in the opposite order to the one they were delivered in. Together with
     * stackFromEnd from initViews, the end of the list sits at the bottom of the screen. It then
     * wires the adapter's click listeners, attaches it to the RecyclerView, and flushes any
     * buffered messages.
     */
    private fun initChatAdapter(messages: ArrayList<QBChatMessage>) {
        Collections.reverse(messages)
        chatAdapter = CustomMessageAdapter(this, messages)
        if (chatAdapter != null){
            (chatAdapter as CustomMessageAdapter).chatterName = qbChatDialog?.name
        }

        // The adapter also supplies the sticky date headers, so the cast requires
        // CustomMessageAdapter to implement StickyRecyclerHeadersAdapter.
        findViewById<RecyclerView>(R.id.rvChatDetail).addItemDecoration(StickyRecyclerHeadersDecoration(chatAdapter as StickyRecyclerHeadersAdapter<*>))

        // Taken from the adapter so that audio playback in the list is handled by that adapter's
        // single media manager.
        mediaManager = (chatAdapter as CustomMessageAdapter).mediaManagerInstance


        (chatAdapter as CustomMessageAdapter).setMessageTextViewLinkClickListener(object : QBChatMessageLinkClickListener {
            override fun onLinkClicked(linkText: String, linkType: QBMessageTextClickMovement.QBLinkType, positionInAdapter: Int) {
                Log.d(TAG, "onLinkClicked: linkText - " + linkText + " linkType - " + linkType +
                        " positionInAdapter - " + positionInAdapter)
            }

            override fun onLongClick(text: String, positionInAdapter: Int) {
                Log.d(TAG, "onLongClick: linkText - " + text + " positionInAdapter = " + positionInAdapter)
            }
        }, false)

        (chatAdapter as CustomMessageAdapter).setAttachImageClickListener { imageAttach, positionInAdapter -> fullscreenAttachment(imageAttach) }

        (chatAdapter as CustomMessageAdapter).setAttachLocationClickListener { locationAttach, positionInAdapter ->
            onLocationClick(locationAttach)
        }

        (chatAdapter as CustomMessageAdapter).setLinkPreviewClickListener(object : QBLinkPreviewClickListener {
            override fun onLinkPreviewClicked(link: String, linkPreview: QBLinkPreview, position: Int) {
                Log.d(TAG, "onLinkPreviewClicked: link = $link, position = $position")
            }

            // A long press on a link preview copies the link into the clipboard under the label
            // "link" and confirms with a long toast.
            override fun onLinkPreviewLongClicked(link: String, linkPreview: QBLinkPreview, position: Int) {
                Log.d(TAG, "onLinkPreviewLongClicked: link = $link, position = $position")
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("link", link)
                clipboard.primaryClip = clip
                Toast.makeText(this@ChatDetailActivity, "Link " + link + " was copied to clipboard", Toast.LENGTH_LONG).show()
            }
        }, false)

        (chatAdapter as CustomMessageAdapter).setAttachAudioClickListener { audioAttach, positionInAdapter ->
            Log.d(TAG, "onClick: audioAttach - $audioAttach positionInAdapter = $positionInAdapter")
        }


        (chatAdapter as CustomMessageAdapter).setAttachVideoClickListener { videoAttach, positionInAdapter ->
            if (Utility.isNetworkAvailable(this@ChatDetailActivity)) {
                Log.d(TAG, "onClick: videoAttach - $videoAttach positionInAdapter = $positionInAdapter")
                val intent = Intent(this@ChatDetailActivity, VideoPlayerActivity::class.java)
                intent.putExtra("video_uri", Uri.parse(QBFile.getPrivateUrlForUID(videoAttach!!.id)))
                startActivity(intent)
            } else {
                var mess = this@ChatDetailActivity.getString(R.string.network_connection)
                showSnackbar(mess)
            }
        }

        (chatAdapter as CustomMessageAdapter).setMediaPlayerListener(object : QBMediaPlayerListener {
            override fun onStart(uri: Uri) {
                Log.d(TAG, "onStart uri= $uri")
            }

            override fun onStop(uri: Uri) {
                Log.d(TAG, "onStop")
            }

            override fun onPause(uri: Uri) {
                Log.d(TAG, "onPause")
            }

            override fun onResume(uri: Uri) {
                Log.d(TAG, "onResume")
            }

            // Player errors are not reported to the user.
            override fun onPlayerError(error: ExoPlaybackException) {

            }
        })

        // The adapter is attached before the buffer is flushed, so that the add calls below update
        // a list that is already on screen.
        findViewById<RecyclerView>(R.id.rvChatDetail).adapter = chatAdapter
        if (unShownMessages != null && unShownMessages!!.isNotEmpty()) {
            // A message kept while the history loaded may already be in that history.
            val shown = chatAdapter!!.list
            for (message in unShownMessages!!) {
                // Only a non-null id can match, so a buffered message without an id is always
                // added. For example, with buffered ids A and B and a history that already holds
                // A, only B is appended.
                if (shown.none { it.id != null && it.id == message.id }) {
                    chatAdapter!!.add(message)
                }
            }
            // Clearing the buffer means a later reload, such as after a group reconnection, does
            // not append these messages again.
            unShownMessages!!.clear()
            scrollMessageListDown()
        }
    }


    /**
     * Uses the attachment's own url when it has one. When it does not, the private URL built from
     * the attachment id is passed as "extra_url".
     */
    private fun fullscreenAttachment(imageAttach: QBAttachment) {
        val intent = Intent(this, AttachmentImageActivity::class.java)
        val url = imageAttach.url
        intent.putExtra("extra_url", url ?: QBFile.getPrivateUrlForUID(imageAttach.id))
        startActivity(intent)
    }


    /**
     * After a reconnection this resets paging and, for GROUP dialogs only, drops the adapter and
     * rejoins, which loads history again. Setting chatAdapter to null first sends messages that
     * arrive during the rejoin to unShownMessages, and initChatAdapter then adds them unless they
     * are duplicates. The listener is removed in onDestroy.
     */
    private fun initChatConnectionListener() {
        chatConnectionListener = object : VerboseQbChatConnectionListener(getSnackbarAnchorView()) {
            override fun reconnectionSuccessful() {
                super.reconnectionSuccessful()
                skipPagination = 0
                // A dialog with no type leaves the callback early, after paging has already been
                // reset.
                when (qbChatDialog!!.type ?: return) {
                    QBDialogType.GROUP -> {
                        chatAdapter = null
                        // joinGroupChat changes views, so it is posted to the UI thread instead of
                        // running on the callback's thread.
                        runOnUiThread { joinGroupChat() }
                    }
                    QBDialogType.PRIVATE -> {
                    }
                    else -> {
                    }
                }
            }
        }
        QBChatService.getInstance().addConnectionListener(chatConnectionListener)
    }

    /**
     * Binds the dialog to the chat service and attaches the message listener. onCreate, its retry
     * action and doReLogin all call this before initChat, so live messages can reach showMessage
     * from the start.
     */
    private fun initQBChatDialog() {
        qbChatDialog!!.initForChat(QBChatService.getInstance())
        chatMessageListener = ChatMessageListener()
        qbChatDialog!!.addMessageListener(chatMessageListener)
    }

    /**
     * Sets up the message list, the permission helper and the attachment preview. stackFromEnd
     * keeps the newest items against the bottom edge. The tag set on the record button is what
     * getDrawableId reads back.
     */
    private fun initViews() {
        systemPermissionHelper = SystemPermissionHelper(this)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        layoutManager.stackFromEnd = true
        findViewById<RecyclerView>(R.id.rvChatDetail).layoutManager = layoutManager
        findViewById<QBRecordAudioButton>(R.id.ivSendAudio).setTag(R.drawable.ic_mic)

        // The count listener switches between the two buttons based on attachments alone. With 0
        // attachments the preview strip hides and the record button shows; with 1 or more, the
        // strip and the send button show.
        attachmentPreviewAdapter = AttachmentPreviewAdapter(this,
                object : AttachmentPreviewAdapter.OnAttachmentCountChangedListener {
                    override fun onAttachmentCountChanged(count: Int) {
                        Log.i(TAG, "OnAttachmentCountChangedListener:" + count)
                        findViewById<LinearLayout>(R.id.layout_attachment_preview_container).visibility = if (count == 0) View.GONE else View.VISIBLE
                        if (count == 0) {
                            findViewById<ImageButton>(R.id.ivSendMessage).visibility = View.INVISIBLE
                            findViewById<QBRecordAudioButton>(R.id.ivSendAudio).visibility = View.VISIBLE
                        } else {
                            findViewById<ImageButton>(R.id.ivSendMessage).visibility = View.VISIBLE
                            findViewById<QBRecordAudioButton>(R.id.ivSendAudio).visibility = View.INVISIBLE
                        }
                    }
                },
                object : AttachmentPreviewAdapter.OnAttachmentUploadErrorListener {
                    override fun onAttachmentUploadError(e: QBResponseException) {
                        // The retry action on an upload error reopens the attachment dialog so the
                        // user can pick the file again.
                        showErrorSnackbar(0, e, object : View.OnClickListener {
                            override fun onClick(v: View) {
                                onAttachmentsClick(v)
                            }
                        })
                    }
                })

        findViewById<AttachmentPreviewAdapterView>(R.id.adapter_view_attachment_preview).setAdapter(attachmentPreviewAdapter)
        messageViewListener()
    }

    /**
     * Checks the camera first and then audio, requests the first permission that is missing, and
     * returns true only when nothing had to be requested. Code 101 skips the camera check, so
     * recording depends on audio alone. For code 100, with the camera granted and audio missing,
     * audio is requested under code 100 and false is returned; that answer later reaches
     * onRecordAudioPermissionsResult.
     */
    private fun isAllPermissionGranted(requestCode: Int): Boolean {
        if (!systemPermissionHelper!!.isCameraPermissionGranted && requestCode != 101) {
            systemPermissionHelper!!.requestPermissionsTakePhoto()
            return false
        } else if (!systemPermissionHelper!!.isAudioPermissionGranted) {
            systemPermissionHelper!!.requestPermissionsRecordAudio(requestCode)
            return false
        }

        return true
    }

    /**
     * Checks in a fixed order: not friends, then isBlockedByUser, then isUserBlocked. It shows the
     * matching dialog for the first check that holds and returns true; each of those dialogs
     * closes the screen on every button and on back. It returns false when none holds. status must
     * not be null here.
     */
    private fun isUserBlockedOrUnfriend(status: GetUserStatusModel.Status?) : Boolean{
        if (!status!!.isFriend()){
            dialogUserStatusUnfriend()
            return !status.isFriend()
        } else if (status.isBlockedByUser()){
            dialogUserStatusBlocked()
            return status.isBlockedByUser()
        } else if (status.isUserBlocked()){
            dialogUserStatusBlockedByRecipient()
            return status.isUserBlocked()
        }
        return false
    }

    /**
     * Attachments are disabled while recording runs, and re-enabled when recording stops, is
     * cancelled or delivers a file.
     */
    private fun ivAttachmentEnabled(enabled: Boolean) {
        findViewById<ImageButton>(R.id.ivAttachment).setEnabled(enabled)
        findViewById<ImageButton>(R.id.ivAttachment).setClickable(enabled)
    }

    /**
     * Shows the progress bar and joins through ChatHelper. Only success moves on to
     * loadDialogUsers, which hides the bar once history has loaded. On failure the bar is hidden
     * and a connection error snackbar appears, with no retry action.
     */
    private fun joinGroupChat() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        ChatHelper.instance!!.join(qbChatDialog!!, object : QBEntityCallback<Void> {
            override fun onSuccess(result: Void?, b: Bundle?) {
                loadDialogUsers()
            }

            override fun onError(e: QBResponseException) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                val error = getString(R.string.connection_error)
                showSnackbar(error)
            }
        })
    }

    /**
     * Leaves the dialog through ChatHelper. XMPP and not-connected errors are only logged.
     */
    private fun leaveGroupDialog() {
        try {
            if (qbChatDialog != null) {
                ChatHelper.instance!!.leaveChatDialog(qbChatDialog!!)
            }
        } catch (e: XMPPException) {
            Log.w(TAG, e)
        } catch (e: SmackException.NotConnectedException) {
            Log.w(TAG, e)
        }

    }

    /**
     * Loads one page starting at skipPagination. Success builds a new adapter with initChatAdapter
     * and hides the progress bar. Failure hides the bar and offers a retry that shows the bar
     * again and repeats this call. With no dialog, the bar is simply hidden.
     */
    private fun loadChatHistory() {
        if (qbChatDialog != null) {
            ChatHelper.instance!!.loadChatHistory(qbChatDialog!!, skipPagination, object : QBEntityCallback<ArrayList<QBChatMessage>> {
                override fun onSuccess(messages: ArrayList<QBChatMessage>, args: Bundle) {
                    initChatAdapter(messages)
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

                override fun onError(e: QBResponseException) {
                    Log.e(TAG, "loadChatHistoryOnError " + e.getMessage())
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    showErrorSnackbar(0, e, object : View.OnClickListener {
                        override fun onClick(v: View) {
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                            loadChatHistory()
                        }
                    })
                }
            })
        } else {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    /**
     * Both start paths end here: the group path after a successful join, and the private path
     * directly.
     */
    private fun loadDialogUsers() {
        loadChatHistory()
    }

    /**
     * initChatConnectionListener passes this view to VerboseQbChatConnectionListener as its
     * snackbar anchor.
     */
    override fun getSnackbarAnchorView(): View {
        return findViewById<View>(com.norvezo.wya.production.R.id.mainLayout)
    }

    /**
     * Registering here pairs with the unregister in onStop, so the two onEvent handlers only
     * receive events while the screen is started.
     */
    public override fun onStart() {
        super.onStart()
        eventBus!!.register(this)
    }

    /**
     * Shows the record button only when the field is empty and no attachment is pending; otherwise
     * the send button shows. For example, typing "a" shows send, and deleting it with no
     * attachments brings the record button back.
     */
    private fun messageViewListener() {
        findViewById<EditText>(R.id.etMessage).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isEmpty() && attachmentPreviewAdapter!!.getCount() == 0) {
                    findViewById<QBRecordAudioButton>(R.id.ivSendAudio).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.ivSendMessage).visibility = View.INVISIBLE
                } else {
                    findViewById<ImageButton>(R.id.ivSendMessage).visibility = View.VISIBLE
                    findViewById<QBRecordAudioButton>(R.id.ivSendAudio).visibility = View.INVISIBLE
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Reads lat and lng from the attachment's JSON data as strings. optString returns an empty
     * string for a missing key.
     */
    private fun onLocationClick(locationAttach: QBAttachment?) {
        val locationData = JSONObject(locationAttach?.data)
        // Open the shared location through a geo URI
        startActivity( Intent(Intent.ACTION_VIEW, Uri.parse("geo:${locationData.optString("lat")},${locationData.optString("lng")}?q=${locationData.optString("lat")},${locationData.optString("lng")}(Shared Location)")))
    }

    /**
     * Handles both audio request codes. When permission is granted, only code 100 goes on to
     * prepareVideoCall, and only if isAllPermissionGranted confirms the camera as well; code 101
     * does nothing more, so recording starts on the next press. When permission is denied, the
     * rationale dialog is shown if the system still allows asking, and otherwise the dialog that
     * points to re-enabling the permission.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun onRecordAudioPermissionsResult(grantResults: IntArray, requestCode: Int) {
        // Catch "Allow" button
        if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (isAllPermissionGranted(requestCode) && requestCode == 100) {
                prepareVideoCall()
            }
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                showAlertDialogOnPermissionDenied(getString(R.string.permission_denied_audio),
                        Manifest.permission.RECORD_AUDIO, requestCode)
            } else {
                showAlertDialogOnPermissionReEnable(getString(R.string.permission_denied_audio_re_enable))
            }
        }
    }

    /**
     * Image capture uses request code 3 and video capture uses code 4. onActivityResult maps these
     * codes back to the fixed files from pathOriginalImage and pathOriginalVideo.
     */
    private fun openCamera(attachmentType: String) {
        val takePhotoIntent: Intent
        val requestCode: Int
        if (attachmentType == "image") {
            takePhotoIntent = imageCaptureIntent
            requestCode = 3
        } else {
            takePhotoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            requestCode = 4
        }
        startActivityForResult(takePhotoIntent, requestCode)
    }

    /**
     * Picking an image uses code 1 and picking a video uses code 2. onActivityResult copies the
     * chosen content into the matching fixed file.
     */
    private fun openGallery(attachmentType: String) {
        val attachmentPickIntent: Intent
        val requestCode: Int
        if (attachmentType == "image") {
            attachmentPickIntent = Intent(Intent.ACTION_PICK)
            attachmentPickIntent.type = "image/*"
            requestCode = 1
        } else {
            attachmentPickIntent = Intent(Intent.ACTION_PICK)
            attachmentPickIntent.type = "video/*"
            requestCode = 2

        }
        startActivityForResult(attachmentPickIntent, requestCode)
    }

    /**
     * Builds a new intent on each access. With external storage mounted, the camera writes into
     * the pathOriginalImage file through FileProvider, which is why onActivityResult for code 3
     * only needs to read that file. Otherwise an internal content provider URI is used. The
     * authority string must match the provider declared for the app.
     */
    private val imageCaptureIntent: Intent
        get() {
            val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val uri = if ((Environment.MEDIA_MOUNTED == Environment.getExternalStorageState())) {
                FileProvider.getUriForFile(this, "com.norvezo.wya.production.provider", pathOriginalImage())
            } else {
                InternalStorageContentProvider.CONTENT_URI
            }

            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            takePhotoIntent.putExtra("return-data", true)
            return takePhotoIntent
        }

    /**
     * Always returns the same file name in the app's external files media folder, creating the
     * folders if needed. Each new image therefore overwrites the previous one.
     */
    @SuppressLint("NewApi")
    private fun pathOriginalImage(): File {
        val mediaDir = File(getExternalFilesDir(null)!!.absolutePath + File.separator + getString(R.string.app_name) + "/" + getString(R.string.media))
        if (!mediaDir.exists()) mediaDir.mkdirs()
        return File(mediaDir.toString() + "/attachment_image.jpg")
    }

    /**
     * Like pathOriginalImage, this is a single fixed file, so each picked or recorded video
     * replaces the last one.
     */
    @SuppressLint("NewApi")
    private fun pathOriginalVideo(): File {
        val mediaDir = File(getExternalFilesDir(null)!!.absolutePath + File.separator + getString(R.string.app_name) + "/" + getString(R.string.media))
        if (!mediaDir.exists()) mediaDir.mkdirs()
        return File(mediaDir.toString() + "/attachment_video.mp4")
    }

    /**
     * Sends attachments first and text second, each as a separate message. Attachments go out only
     * when every one in the preview has finished uploading. With 3 attachments and 2 uploaded,
     * nothing is sent and a wait toast appears; with 3 of 3 uploaded, three messages are sent.
     * When none has uploaded yet, the toast wording depends on whether one or several are pending.
     * The text is sent even while attachments are still waiting.
     */
    private fun prepareChatMessage() {

        // Send attachment
        run {

            val attachmentCount = attachmentPreviewAdapter!!.getCount()
            val uploadedAttachments = attachmentPreviewAdapter!!.getUploadedAttachments()
            Log.i(TAG, "AttachAdapter totalAttachmentsCount:" + attachmentCount)
            Log.i(TAG, "AttachAdapter fileQBAttachmentMap:" + uploadedAttachments)
            if (uploadedAttachments!!.isNotEmpty()) {
                if (uploadedAttachments.size == attachmentCount) {
                    for (attach in uploadedAttachments) {
                        sendChatMessage(null, attach)
                    }
                } else {
                    Toaster.shortToast(R.string.chat_wait_for_attachments_to_upload)
                }
            } else if (attachmentCount == 1) {
                Toaster.shortToast(R.string.chat_wait_for_attachment_to_upload)
            } else if (attachmentCount > 1) {
                Toaster.shortToast(R.string.chat_wait_for_attachments_to_upload)
            }
        }

        // Send text message
        run {
            // The trim drops every character at or below a space, which covers whitespace and
            // control characters. Text made only of those characters is not sent.
            val text = findViewById<EditText>(R.id.etMessage).text.toString().trim { it <= ' ' }
            if (!TextUtils.isEmpty(text)) {
                sendChatMessage(text, null)
            }
        }
    }

    /**
     * Calls only the private recipient. It creates a video RTC session with that one id, stores it
     * as the current session in WebRtcSessionManager, sends a push carrying the caller's full
     * name, and then opens CallActivity with "conversation_reason" set to false. Without a
     * recipient id, it only logs.
     */
    private fun prepareVideoCall() {
        val ids = ArrayList<Int>()
        if (qbChatDialog != null && qbChatDialog?.recipientId != null) {

            ids.add(qbChatDialog?.recipientId!!)
            val conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
            val qbrtcSession = QBRTCClient.getInstance(applicationContext).createNewSessionWithOpponents(ids, conferenceType)
            // init session
            WebRtcSessionManager.getInstance(this).currentSession = qbrtcSession
            // When the current user is not in QbUsersHolder, users is null and the push is sent
            // with a null name.
            val users = QbUsersHolder.instance!!.getUserById(ChatHelper.instance!!.getCurrentUser()!!.id)
            PushNotificationSender.sendPushMessage(ids, users?.fullName, this@ChatDetailActivity)
            val intent = Intent(this@ChatDetailActivity, CallActivity::class.java)
            intent.putExtra("conversation_reason", false)
            startActivity(intent)
        } else
            Log.e(TAG, "qbChatDialog is null!")
    }

    /**
     * Both onBackPressed and onDestroy call this, so the listener is detached whichever of the two
     * runs first.
     */
    private fun releaseChat() {
        if (qbChatDialog != null && chatMessageListener != null) {
            qbChatDialog!!.removeMessageListrener(chatMessageListener!!)
        }
    }

    /**
     * Deletes the shared capture file if it exists.
     */
    private fun removeOriginalImage() {
        val mediaFile = pathOriginalImage()
        if (mediaFile.exists()) {
            mediaFile.delete()
        }
    }

    /**
     * Copies the content behind data.data into the fixed video file in 1024-byte chunks until read
     * returns -1. IO errors are printed, not thrown, so the caller goes on to use that file either
     * way.
     */
    private fun saveVideoFileOnActivityResult(data: Intent) {
        var fis: FileInputStream? = null
        var fos: FileOutputStream? = null
        try {
            val f = pathOriginalVideo()
            val assetFileDescriptor = contentResolver.openAssetFileDescriptor(data.data, "r")
            fis = assetFileDescriptor!!.createInputStream()
            fos = FileOutputStream(f)
            val buffer = ByteArray(1024)
            var len: Int
            while (true) {
                len = fis!!.read(buffer)
                if (len == -1) {
                    break
                }
                fos.write(buffer, 0, len)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fis?.close()
                fos?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Scrolls to the last index, which is size - 1; for example, 20 messages scroll to position
     * 19.
     */
    private fun scrollMessageListDown() {
        Log.i(TAG, "chatAdapter size: " + chatAdapter!!.list.size)
        findViewById<RecyclerView>(R.id.rvChatDetail).scrollToPosition(chatAdapter!!.list.size - 1)
    }

    /**
     * Builds one message. An attachment replaces the body with its type label from
     * getAttachmentTypeString, so the text argument is ignored in that case. A group dialog that
     * is not yet joined gets a snackbar and nothing is sent. After sending, a push event carrying
     * the body goes to the other occupants, and either the sent attachment is removed from the
     * preview or the text field is cleared.
     */
    private fun sendChatMessage(text: String?, attachment: QBAttachment?) {
        val chatMessage = QBChatMessage()
        var messageText = text
        if (attachment != null) {
            chatMessage.addAttachment(attachment)
            messageText = getAttachmentTypeString(attachment)
        }
        chatMessage.body = messageText
        chatMessage.setProperty(PROPERTY_SAVE_TO_HISTORY, "1")
        // dateSent is in whole seconds; for example, 12345 ms gives 12.
        chatMessage.dateSent = System.currentTimeMillis() / 1000
        chatMessage.isMarkable = true

        if (QBDialogType.PRIVATE != qbChatDialog!!.type) {
            if (!qbChatDialog!!.isJoined) {
                val error = getString(R.string.youre_still_joining_a_group_chat_please_wait_a_bit)
                showSnackbar(error)
                return
            }
        }

        try {
            qbChatDialog!!.sendMessage(chatMessage)
            // The push is posted right after the send and uses the body, so attachment messages
            // push their type label, such as "Image".
            sendPushMessage(chatMessage.body, qbChatDialog!!.dialogId)
            // Only PRIVATE messages are added to the list here. In group dialogs a sent message
            // appears only if ChatMessageListener receives it.
            if (qbChatDialog!!.type == QBDialogType.PRIVATE)
                showMessage(chatMessage)
            if (attachment != null) {
                attachmentPreviewAdapter!!.remove(attachment)
            } else {
                findViewById<EditText>(R.id.etMessage).setText("")
            }
        } catch (e: SmackException.NotConnectedException) {
            Log.w(TAG, e)
            val error = getString(R.string.cant_send_a_message_you_are_not_connected_to_chat)
            showSnackbar(error)
        }
    }

    /**
     * Returns OK with this dialog's id under "dialogId". onBackPressed calls this before super, so
     * the result is set before the activity finishes.
     */
    private fun sendDialogId() {
        val intent = Intent()
        intent.putExtra("dialogId", qbChatDialog!!.dialogId)
        setResult(Activity.RESULT_OK, intent)
    }

    /**
     * Does nothing while currentLocation is null. With location permission and a latitude other
     * than 0.0, it sends the coordinates directly as a "location" attachment, whose body becomes
     * "Location", without an upload. A latitude of exactly 0.0 is treated as no fix and shows a
     * try-again toast. Without permission, a permission toast is shown.
     */
    private fun sendLocation() {
        if (currentLocation != null){
            val error: String
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (currentLocation == null || currentLocation!!.latitude != 0.0){
                    val dataLoc = LocationUtils.generateLocationJson(
                            Pair("lat", currentLocation?.latitude),
                            Pair("lng",  currentLocation?.longitude)
                    )
                    sendChatMessage(null, QBAttachment("location").apply {
                        data = dataLoc
                    } )
                    return
                }
                error = "Cannot get your location! Please try again."
            } else {
                error = getString(R.string.lbl_permission_location)
            }
            Toaster.shortToast(error)
        }
    }

    /**
     * For a private dialog the recipient is the single recipient; for a group it is every occupant
     * except the current user. When no one is left, such as a group whose only occupant is the
     * current user, no event is created. The event is a one-shot push to the production
     * environment, and its result is only logged.
     */
    private fun sendPushMessage(chatMessage: String?, qbChatDialogId: String) {
        val recipient = StringifyArrayList<Int>()
        if (qbChatDialog!!.type == QBDialogType.PRIVATE) {
            recipient.add(qbChatDialog!!.recipientId)
        } else {
            recipient.addAll(qbChatDialog!!.occupants)
            recipient.remove(ChatHelper.instance!!.getCurrentUser()?.id)
        }

        if (recipient.size > 0) {
            val qbEvent = QBEvent()
            qbEvent.userIds = recipient
            qbEvent.environment = QBEnvironment.PRODUCTION
            qbEvent.notificationType = QBNotificationType.PUSH
            qbEvent.type = QBEventType.ONE_SHOT

            val prefrence = PrefrenceHelper(this)
            // The message field is a JSON string holding the body, the sender name from
            // preferences, the sender id, type "chat", the badge and sound fields, and the dialog
            // id. A failed put is printed, and whatever was already added is still sent.
            val object2 = JSONObject()
            try {
                object2.put("message", chatMessage)
                object2.put("name", prefrence.getValueString("name"))
                object2.put("user_id", ChatHelper.instance!!.getCurrentUser()?.id)
                object2.put("notificationType", "chat")
                object2.put("ios_sound", "default")
                object2.put("ios_badge", "1")
                object2.put("badge", "1")
                object2.put("dialog_id", qbChatDialogId)
                object2.put("sound", "default")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            qbEvent.message = object2.toString()
            QBPushNotifications.createEvent(qbEvent).performAsync(object : QBEntityCallback<QBEvent> {
                override fun onSuccess(qbEvent: QBEvent?, bundle: Bundle?) {
                    Log.i(TAG, "createEvent onSuccess:" + qbEvent)
                }

                override fun onError(error: QBResponseException?) {
                    Log.i(TAG, "createEvent onError:" + error)
                }
            })
        }
    }

    /**
     * Vibrates for 100 ms. From API 26 it uses a one-shot VibrationEffect with amplitude 10 on the
     * 1–255 scale; on older versions it uses the plain duration call. vibrator must already be
     * set, which onCreate does.
     */
    private fun shakeIt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator!!.vibrate(VibrationEffect.createOneShot(100L, 10))
        } else {
            vibrator!!.vibrate(100L)
        }
    }

    /**
     * Stores the partner's dialog name under "currently_user_chat_with" for PRIVATE dialogs, and
     * an empty string for any other type. onStop resets it to empty.
     */
    private fun showPushNotification() {
        if (qbChatDialog != null) {
            var valueEdt = ""
            if (qbChatDialog!!.type == QBDialogType.PRIVATE) {
                valueEdt = qbChatDialog!!.name
            }
            SharedPreferenceUtil.putValue("currently_user_chat_with", valueEdt)
        }
    }

    /**
     * Opens the cropper on the shared capture file with a fixed 50:50 ratio, so the crop is always
     * square, with guidelines and rotation allowed.
     */
    private fun startCropImage() {
        CropImage.activity(Uri.fromFile(pathOriginalImage()))
                .setActivityMenuIconColor(ContextCompat.getColor(this, android.R.color.black))
                .setScaleType(CropImageView.ScaleType.CENTER)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(50, 50)
                .setFixAspectRatio(true)
                .setAllowRotation(true)
                .start(this)
    }

    /**
     * Starts CallService for the given user, with a pending result that carries request code 1002.
     */
    private fun startLoginService(qbUser: QBUser) {
        CallService.start(this, qbUser, createPendingResult(1002, Intent(this, CallService::class.java), 0))
    }

    /**
     * For PRIVATE dialogs, takes the photo URL from the customData of the occupant who is not the
     * current user, read from QbUsersHolder, and only while ChatHelper is logged in. If that user
     * is not cached yet, this returns an empty URL and fetches the user in the background; on
     * success the user is cached and, when customData is present, setToolbarTitleAndImage runs
     * again with it. Group dialogs use the dialog photo, or an empty string when there is none.
     */
    private fun getImageUrl(): String {
        var imageUrl = ""
        if (qbChatDialog!!.getType() == QBDialogType.PRIVATE) {
            val occupants = qbChatDialog!!.getOccupants()
            for (user in occupants) {
                if(ChatHelper.instance!!.isLogged){
                    if(ChatHelper.instance!!.getCurrentUser()?.getId() != user){
                        var userFind = QbUsersHolder.instance!!.getUserById(user)
                        if(userFind != null){
                            if(userFind.customData != null){
                                userFind = QbUsersHolder.instance!!.getUserById(user)
                                imageUrl = userFind!!.customData
                            }
                        } else {
                            QBUsers.getUser(user).performAsync(object : QBEntityCallback<QBUser>{
                                override fun onSuccess(userSuccess: QBUser?, p1: Bundle?) {
                                    if(userSuccess!!.customData != null){
                                        imageUrl = userSuccess.customData
                                        setToolbarTitleAndImage(imageUrl)
                                    }
                                    QbUsersHolder.instance!!.putUser(userSuccess)
                                }
                                override fun onError(e: QBResponseException?) {
                                }
                            })
                        }
                    }
                }
            }
        } else {
            imageUrl = qbChatDialog!!.getPhoto() ?: ""
        }
        return imageUrl
    }

    /**
     * Both "image" and "photo" map to "Image". Any type not listed gives an empty string, which
     * sendChatMessage then uses as the message body.
     */
    private fun getAttachmentTypeString(attachment: QBAttachment): String {
        if (attachment.getType().equals("video"))
            return "Video"
        else if (attachment.getType().equals("audio"))
            return "Audio"
        else if (attachment.getType().equals("image") || attachment.getType().equals("photo"))
            return "Image"
        else if (attachment.getType().equals("location"))
            return "Location"
        return ""
    }

    /**
     * Reads back the Int tag that initViews sets on the record button, and returns 0 when no tag
     * is present.
     */
    private fun getDrawableId(ivSendMessage: QBRecordAudioButton): Int {
        val id = ivSendMessage.tag as Int?
        return if (id != null) id else 0
    }

    /**
     * Only RESULT_OK results are handled. Codes 1 and 2 come from openGallery and copy the chosen
     * content into the fixed image or video file. For code 3 the camera has already written the
     * image file, and code 4 copies the recorded video out of data. Each handled code ends in
     * processSendMessage, which uploads the file and sends it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {

            var pickedFile: File? = null
            var attachType = "image"

            when (requestCode) {
                1 -> {
                    val inputCapturedImage = contentResolver.openInputStream(data!!.data)
                    val fos = FileOutputStream(pathOriginalImage())
                    inputCapturedImage.copyTo(fos)
                    fos.close()
                    inputCapturedImage.close()
                    pickedFile = pathOriginalImage()
                    attachType = "image"
                }
                2 -> {
                    val inputCapturedImage = contentResolver.openInputStream(data!!.data)
                    val fos = FileOutputStream(pathOriginalVideo())
                    inputCapturedImage.copyTo(fos)
                    fos.close()
                    inputCapturedImage.close()
                    saveVideoFileOnActivityResult(data)
                    pickedFile = pathOriginalVideo()
                    attachType = "video"
                }
                3 -> {
                    if (resultCode != Activity.RESULT_OK) return
                    pickedFile = pathOriginalImage()
                    attachType = "image"
                }
                4 -> {
                    if (resultCode != Activity.RESULT_OK) return
                    saveVideoFileOnActivityResult(data!!)
                    pickedFile = pathOriginalVideo()
                    attachType = "video"
                }
                else -> {
                    // Codes not listed here belong to the image source chooser. Its results go
                    // back to the fragment, and nothing is sent from this method for them.
                    imageSourcePickDialogFragment!!.onActivityResult(requestCode, resultCode, data)
                    return
                }
            }
            processSendMessage(pickedFile!!, attachType)
        } else {
            Log.e(TAG, "You haven't picked Image")
        }
    }

    /**
     * Besides the attachment button, this is also the retry action after an attachment upload
     * error.
     */
    fun onAttachmentsClick(view: View) {
        initAttachmentDialog()
    }

    /**
     * The order matters: detach the message listener, set the result, and then let super finish
     * the activity.
     */
    override fun onBackPressed() {
        releaseChat()
        sendDialogId()
        super.onBackPressed()
    }

    /**
     * The profile opens only once a status has arrived, because its id comes from that status. The
     * video button starts a call only after camera and audio are granted under code 100; otherwise
     * the permission answer continues the flow.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            com.norvezo.wya.production.R.id.rlChatUser, com.norvezo.wya.production.R.id.txtToolbarTitle -> {
                status?.let {
                    val intent = Intent(this, UserProfileActivity::class.java)
                    intent.putExtra("_id",status!!.get_id())
                    startActivity(intent)
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                }
            }

            com.norvezo.wya.production.R.id.ivAdd -> if (isAllPermissionGranted(100)) {
                prepareVideoCall()
            }

            else -> {
            }
        }
    }

    override fun onComplete(task: Task<*>) {}

    /**
     * The dialog is read before setToolbar and initViews use it, and the connection listener is
     * registered before chat starts. When the user is logged in and the network is up, the dialog
     * is bound and started. Without network, a snackbar offers that same start as a retry. When
     * not logged in, doReLogin signs in first and then does the same. Audio permission is
     * requested up front.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A chooser restored after a rotation is the one that takes the results it asked for.
        imageSourcePickDialogFragment = supportFragmentManager.findFragmentByTag(ImageSourcePickDialogFragment::class.java.simpleName) as ImageSourcePickDialogFragment?

        setContentView(R.layout.activity_chat_detail)

        // This "dialogId" extra holds the whole serialized QBChatDialog, whereas the "dialogId"
        // that sendDialogId returns is only the id string.
        if (intent.getSerializableExtra("dialogId") != null) {

            qbChatDialog = intent.getSerializableExtra("dialogId") as QBChatDialog
        }
        setToolbar()
        initViews()
        initEvents()
        initChatConnectionListener()


        if (ChatHelper.instance!!.isLogged) {
            if (Utility.isNetworkAvailable(this)) {
                initQBChatDialog()
                initChat()
            } else {
                ErrorUtils.showSnackbar(findViewById<ConstraintLayout>(R.id.mainLayout),
                        R.string.network_connection, R.string.dlg_retry,
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                initQBChatDialog()
                                initChat()
                            }
                        })
            }
        } else {
            doReLogin()
        }

        // onRequestPermissionsResult routes code 101 to onRecordAudioPermissionsResult, which
        // starts nothing further when it is granted.
        requestPermission(Manifest.permission.RECORD_AUDIO, 101)

        initAudioRecorder()

        // shakeIt uses this vibrator, so it is obtained here before the record button gets its
        // touch listener.
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        findViewById<QBRecordAudioButton>(R.id.ivSendAudio).setRecordTouchListener(RecordTouchListenerImpl())
    }

    /**
     * Sets this activity as the click listener for the title, the chat user row and the video
     * button, replacing the placeholders from setToolbar. onClick tells the three apart by view
     * id.
     */
    fun initEvents() {
        findViewById<TextView>(R.id.txtToolbarTitle).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlChatUser).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivAdd).setOnClickListener(this)
    }

    /**
     * The bundle is stored in the inherited bundleNotification field, and the dialog is then built
     * on the UI thread, since the event may arrive on another thread.
     */
    @Subscribe
    fun onEvent(respond: FamilyRespondNotification) {
        Log.i(TAG, "onEvent")
        bundleNotification = respond.getBundle()
        runOnUiThread { familyNotificationDialog(this@ChatDetailActivity, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification) }
    }

    /**
     * Same flow as the family response handler, but it opens the invite dialog.
     */
    @Subscribe
    fun onEvent(respond: SendInviteNotification) {
        Log.i(TAG, "onEvent")
        bundleNotification = respond.getBundle()
        runOnUiThread { inviteNotificationDialog(this@ChatDetailActivity, mPresenter as BaseMvpPresenterImpl<*>, bundleNotification) }
    }

    override fun onImagePickClosed(requestCode: Int, string: String) {

    }

    override fun onImagePickError(requestCode: Int, e: Exception) {

    }

    /**
     * Only code 721, the code initAttachmentDialog uses, is handled. The type is set on the
     * preview adapter before the file is added, and the adapter's count listener then brings up
     * the send button.
     */
    override fun onImagePicked(requestCode: Int, file: File, qbAttachmentType: String) {
        when (requestCode) {
            721 -> {
                attachmentPreviewAdapter!!.setAttachmentType(qbAttachmentType)
                attachmentPreviewAdapter!!.add(file)
            }
        }
    }

    /**
     * Only logs; the dialog carried by a new intent is not read, so the screen keeps its current
     * dialog.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.i(TAG, "onNewIntent:" + intent)
    }

    /**
     * The home arrow hides the keyboard, goes through onBackPressed so the listener is released
     * and the result set, and then applies a slide-back transition.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                Utility.hideKeyboardFrom(this@ChatDetailActivity, findViewById<EditText>(R.id.etMessage))
                onBackPressed()
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
                return true
            }
            else -> return false
        }
    }

    /**
     * Code 1 handles storage and code 2 handles the camera. On grant, both pass the answer to the
     * chooser fragment; for the camera with no chooser present, it is treated as a video call and
     * continues once isAllPermissionGranted(100) passes. On denial, either the rationale dialog or
     * the re-enable dialog is shown. Codes 100 and 101 are the audio requests.
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.i(TAG, "onRequestPermissionsResult")
        when (requestCode) {
            1 -> // Catch "Allow" button
                if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    imageSourcePickDialogFragment!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showAlertDialogOnPermissionDenied(getString(R.string.permission_denied_external_storage),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, 1)
                    } else {
                        showAlertDialogOnPermissionReEnable(getString(R.string.permission_denied_external_storage_re_enable))
                    }
                }
            2 -> // Catch "Allow" button
                if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (imageSourcePickDialogFragment != null) {
                        imageSourcePickDialogFragment!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
                    } else if (isAllPermissionGranted(100)) {
                        prepareVideoCall()
                    }
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        showAlertDialogOnPermissionDenied(getString(R.string.permission_denied_camera),
                                Manifest.permission.CAMERA, 2)
                    } else {
                        showAlertDialogOnPermissionReEnable(getString(R.string.permission_denied_camera_re_enable))
                    }
                }
            100 -> onRecordAudioPermissionsResult(grantResults, 100)

            101 -> onRecordAudioPermissionsResult(grantResults, 101)
        }
    }

    /**
     * Each return to the screen marks the chat partner again, refreshes the friendship status, and
     * creates the location helper once, as soon as location permission is granted.
     */
    override fun onResume() {
        super.onResume()
        showPushNotification()
        getUserStatus()
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            if (currentLocation == null){
                currentLocation = CurrentLocationUtils(this)
            }
        }
    }

    /**
     * Runs only while the chat service has a user, only for PRIVATE dialogs with a recipient id,
     * and only with network. The answer arrives in showUpdatedData(GetUserStatusModel). A null
     * pointer during these checks, such as a missing dialog, is caught and printed.
     */
    private fun getUserStatus(){
        if (QBChatService.getInstance().user != null) {
            try {
                if (qbChatDialog!!.recipientId != null) {
                    Log.i(TAG, "recipientId: " + qbChatDialog!!.recipientId.toString())
                    if (qbChatDialog!!.type == QBDialogType.PRIVATE) {
                        if (Utility.isNetworkAvailable(this)) {
                            mPresenter.loadUserStatus(this, qbChatDialog!!.recipientId.toString())
                        } else {
                            showShortSnackBar(getString(R.string.network_connection))
                        }
                    }
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * When a status is known and reports unfriended or blocked, the matching dialog is shown and
     * nothing is sent. When no status has arrived yet, sending goes ahead without the check.
     */
    fun onSendChatClick(view: View) {
        status?.let {
            if(isUserBlockedOrUnfriend(status)){
                return
            }
        }
        prepareChatMessage()
    }

    /**
     * Clears the chat partner marker, stops the event bus subscription that onStart added, and
     * stops any audio the adapter is playing.
     */
    override fun onStop() {
        super.onStop()
        SharedPreferenceUtil.putValue("currently_user_chat_with", "")
        eventBus!!.unregister(this)
        if (chatAdapter != null){
            chatAdapter!!.stopAudio()
        }
    }

    /**
     * Removes the connection listener added in initChatConnectionListener and detaches the message
     * listener.
     */
    override fun onDestroy() {
        super.onDestroy()
        QBChatService.getInstance().removeConnectionListener(chatConnectionListener)
        releaseChat()
    }

    /**
     * Uploads the file through ChatHelper as the given type. For "audio", the duration in whole
     * seconds is read from the local file before sending. The empty text passed on is replaced in
     * sendChatMessage by the type label. Upload errors are only logged, and the progress callback
     * is empty.
     */
    fun processSendMessage(file: File, attachmentType: String) {
        Log.d(TAG, "processSendMessage file= " + file + " attachmentType:" + attachmentType)

        ChatHelper.instance!!.loadFileAsAttachment(file, attachmentType, object : QBEntityCallback<QBAttachment> {
            override fun onSuccess(qbAttach: QBAttachment, bundle: Bundle) {
                if(attachmentType == "audio"){
                    qbAttach.duration = getDuration(file)
                }
                Log.i(TAG, "loadFileAsAttachment onSuccess:" + qbAttach.toString())
                sendChatMessage("", qbAttach)
            }

            override fun onError(e: QBResponseException) {
                Log.i(TAG, "loadFileAsAttachment onError:" + e.toString())
            }
        }, QBProgressCallback { })
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    /**
     * Adds the message and scrolls down when the adapter exists; otherwise it keeps the message
     * for initChatAdapter to add later.
     */
    fun showMessage(message: QBChatMessage) {
        if (chatAdapter != null) {
            chatAdapter!!.add(message)
            scrollMessageListDown()
        } else {
            if (unShownMessages == null) {
                unShownMessages = ArrayList()
            }
            unShownMessages!!.add(message)
        }
    }

    /**
     * Resets the chronometer base to now so it counts from zero, shows the recording strip in
     * place of the text field, vibrates, and starts the recorder. Attachments stay disabled until
     * stopRecord, cancelRecord or onMediaRecorded enables them again.
     */
    fun startRecord(){
        Log.d(TAG, "startRecord")
        findViewById<Chronometer>(R.id.recordChronometer).base = SystemClock.elapsedRealtime()
        findViewById<Chronometer>(R.id.recordChronometer).start()
        findViewById<Chronometer>(R.id.recordChronometer).visibility = View.VISIBLE
        findViewById<TextView>(R.id.audioRecordTextView).visibility = View.VISIBLE
        shakeIt()
        findViewById<LinearLayout>(R.id.audioLayout).visibility = View.VISIBLE
        findViewById<EditText>(R.id.etMessage).visibility = View.INVISIBLE
        audioRecorder!!.startRecord()
        ivAttachmentEnabled(false)
    }

    /**
     * Stops the timer and the recorder and brings back the text field. The recorded file, when the
     * recorder reports one, arrives in QBMediaRecordListenerImpl.onMediaRecorded, which sends it.
     */
    fun stopRecord(){
        Log.d(TAG, "stopRecord")
        findViewById<Chronometer>(R.id.recordChronometer).stop()
        shakeIt()
        findViewById<LinearLayout>(R.id.audioLayout).visibility = View.INVISIBLE
        findViewById<EditText>(R.id.etMessage).visibility = View.VISIBLE
        audioRecorder!!.stopRecord()
        ivAttachmentEnabled(true)
    }

    /**
     * Plays the shake animation on the bucket icon and keeps the recording strip visible for 1500
     * ms before restoring the text field, so the animation can be seen. The recording is
     * discarded, not sent.
     */
    fun cancelRecord(){
        Log.d(TAG, "cancelRecord")
        hideRecordView()
        val shake = AnimationUtils.loadAnimation(this, R.anim.shake)
        findViewById<ImageView>(R.id.bucketView).startAnimation(shake)
        shakeIt()
        ivAttachmentEnabled(true)
        findViewById<LinearLayout>(R.id.audioLayout).postDelayed(
                Runnable { findViewById<LinearLayout>(R.id.audioLayout).visibility = View.INVISIBLE
                    findViewById<EditText>(R.id.etMessage).visibility = View.VISIBLE }, 1500L)

        audioRecorder!!.cancelRecord()
    }

    /**
     * Used after a recording error: it hides the timer views and releases the recorder's
     * MediaRecorder.
     */
    fun clearRecorder(){
        hideRecordView()

        //Release our MediaRecorder object.
        audioRecorder!!.releaseMediaRecorder()
    }

    private fun hideRecordView(){
        findViewById<Chronometer>(R.id.recordChronometer).stop()
        findViewById<Chronometer>(R.id.recordChronometer).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.audioRecordTextView).visibility = View.INVISIBLE
    }

    /**
     * Reads the duration in milliseconds and converts it to whole seconds with integer division;
     * for example, "4999" gives 4. A file without duration metadata gives 0. The retriever is
     * released before the result is parsed.
     */
    private fun getDuration(file : File) : Int{
        var duration = 0
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(file.absolutePath)
        val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        mmr.release()
        if (durationStr != null) {
            duration = (durationStr.toLong() / 1000).toInt()
            return duration
        } else {
            return  0
        }
    }

    /**
     * Stores the new status and checks it at once, so an unfriended or blocked state shows its
     * closing dialog as soon as the presenter answers.
     */
    override fun showUpdatedData(getUserStatusModel: GetUserStatusModel) {
        Log.i(TAG,"getUserStatusModel:"+getUserStatusModel.toString())
        status = getUserStatusModel.getStatus()
        isUserBlockedOrUnfriend(status)
    }
    override fun showUpdatedData(updateDialogIdModel: UpdateDialogIdModel) {}
    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i(TAG,"respondInviteModel:"+respondInviteModel.toString())
    }
    override fun showUpdatedData(groupDetailModel: GroupDetailModel) {}
    override fun showUpdatedData(quickBloxDetailModel: QuickBloxDetailModel) {}
    override fun showMessage(msg: String) {}
    override fun error(message: String?) {}

    /**
     * A finished recording restores the text field, re-enables attachments and sends the file as
     * "audio". An error releases the recorder through clearRecorder.
     */
    private inner class QBMediaRecordListenerImpl : QBMediaRecordListener {
        override fun onMediaRecorded(file: File) {
            findViewById<LinearLayout>(R.id.audioLayout).visibility = View.INVISIBLE
            findViewById<EditText>(R.id.etMessage).visibility = View.VISIBLE
            ivAttachmentEnabled(true)
            processSendMessage(file, "audio")
        }

        override fun onMediaRecordError(e: MediaRecorderException) {
            Log.d(TAG, "onMediaRecordError e= " + e.message)
            clearRecorder()
        }

        override fun onMediaRecordClosed() {}
    }

    /**
     * A press without audio permission requests it under code 101 instead of recording, so the
     * user must press again after granting it. Release stops the recording and a cancel gesture
     * discards it.
     */
    private inner class RecordTouchListenerImpl : QBRecordAudioButton.RecordTouchEventListener {
        override fun onStartClick(v: View) {
            if (ActivityCompat.checkSelfPermission(this@ChatDetailActivity,
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this@ChatDetailActivity,
                        arrayOf(Manifest.permission.RECORD_AUDIO), 101)
            } else {
                startRecord()
            }

        }

        override fun onStopClick(v: View) {
            stopRecord()
        }

        override fun onCancelClick(v: View) {
            cancelRecord()
        }
    }

    /**
     * Every incoming message goes through showMessage, so messages that arrive before the history
     * has loaded are buffered, not dropped.
     */
    inner class ChatMessageListener : QbChatDialogMessageListenerImp() {

        override fun processMessage(dialogId: String, chatMessage: QBChatMessage, senderId: Int?) {
            showMessage(chatMessage)
        }

        /**
         * The e!! makes this handler expect a non-null exception with every error.
         */
        override fun processError(s: String?, e: QBChatException?, qbChatMessage: QBChatMessage?, integer: Int?) {
            super.processError(s, e, qbChatMessage, integer)
            e!!.printStackTrace()
        }
    }

    /**
     * The positive button opens the user's profile with the unblock wording and closes the chat;
     * cancel or back also closes it. Touches outside the dialog are ignored, so every way out of
     * the dialog ends the screen.
     */
    private fun dialogUserStatusBlocked() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.you_have_blocked_your_friend))
        builder.setTitle(getString(R.string.app_name))

        builder.setPositiveButton(getString(R.string.unblock)) { di, i ->
            val intent = Intent(this@ChatDetailActivity, UserProfileActivity::class.java)
            intent.putExtra("_id", status!!.get_id())
            startActivity(intent)
            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            this@ChatDetailActivity.finish()
        }
        // The key listener finishes on the back key's release and returns false, so the dialog
        // still handles back itself.
        builder.setNegativeButton(getString(R.string.btn_cancel)) { di, i -> finish() }
                .setOnKeyListener { dialog, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.action == KeyEvent.ACTION_UP) {
                            finish()
                        }
                    }
                    false
                }
        val alert = builder.create()
        alert.setCanceledOnTouchOutside(false)
        alert.show()
    }

    /**
     * Shown when isUserBlocked holds. Its only button, and the back key, close the chat.
     */
    private fun dialogUserStatusBlockedByRecipient() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.you_are_blocked_by_your_friend))
        builder.setTitle(getString(R.string.app_name))

        builder.setPositiveButton(getString(R.string.ok)) { di, i ->
            this@ChatDetailActivity.finish()
        }
                .setOnKeyListener { dialog, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.action == KeyEvent.ACTION_UP) {
                            finish()
                        }
                    }
                    false
                }
        val alert = builder.create()
        alert.setCanceledOnTouchOutside(false)
        alert.show()
    }

    /**
     * Shown when the users are no longer friends. As with the other status dialogs, OK or back
     * closes the chat, and outside touches are ignored.
     */
    private fun dialogUserStatusUnfriend() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.you_are_no_longer_friends))
        builder.setTitle(getString(R.string.app_name))

        builder.setPositiveButton(getString(R.string.ok)) { di, i ->
            this@ChatDetailActivity.finish()
        }
                .setOnKeyListener { dialog, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.action == KeyEvent.ACTION_UP) {
                            finish()
                        }
                    }
                    false
                }
        val alert = builder.create()
        alert.setCanceledOnTouchOutside(false)
        alert.show()
    }

    /**
     * Fetches the user whose id is stored under "qbId", which must parse as an Int, sets the
     * password from Constant, and logs in through ChatHelper. On success it binds and starts the
     * dialog the same way onCreate does. Either failure offers a retry that runs the whole
     * sequence again from the fetch.
     */
    private fun doReLogin() {
        QBUsers.getUser(PrefrenceHelper(this).getValueString("qbId")!!.toInt()).performAsync(object : QBEntityCallback<QBUser> {
            override fun onSuccess(user: QBUser, args: Bundle) {
                Log.e(TAG, "getUser: onSuccess")
                user.setPassword(Constant.userPassword)
                ChatHelper.instance!!.login(user, object : QBEntityCallback<Void> {
                    override fun onError(p0: QBResponseException?) {
                        Log.e(TAG, "Login onError")
                        showErrorSnackbar(0, p0, object : View.OnClickListener {
                            override fun onClick(v: View) {
                                doReLogin()
                            }
                        })
                    }

                    override fun onSuccess(result: Void?, p1: Bundle?) {
                        initQBChatDialog()
                        initChat()
                    }
                })
            }

            override fun onError(errors: QBResponseException) {
                showErrorSnackbar(0, errors, object : View.OnClickListener {
                    override fun onClick(v: View) {
                        doReLogin()
                    }
                })
            }
        })


    }

}
