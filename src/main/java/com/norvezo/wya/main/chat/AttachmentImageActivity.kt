/*
 * Full-screen viewer for one image whose URL arrives as an intent extra; Glide loads it into an
 * ImageView while a progress bar shows. The activity also acts as a Chat.View and listens on the
 * event bus between onStart and onStop. Invite and family notifications become dialogs on the UI
 * thread, and a FinishImageAdsActivity event closes the screen. Most Chat.View callbacks are
 * empty: only the invite response is logged and the family response toasted.
 */
package com.norvezo.wya.main.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.tasks.Task
import com.norvezo.wya.R
import com.norvezo.wya.base.BaseActivity
import com.norvezo.wya.base.BaseMvpPresenter
import com.norvezo.wya.base.BaseMvpPresenterImpl
import com.norvezo.wya.main.event_bus.FamilyRespondNotification
import com.norvezo.wya.main.event_bus.FinishImageAdsActivity
import com.norvezo.wya.main.event_bus.SendInviteNotification
import com.norvezo.wya.model.GetUserStatusModel
import com.norvezo.wya.model.GroupDetailModel
import com.norvezo.wya.model.QuickBloxDetailModel
import com.norvezo.wya.model.ResOnlyMessage
import com.norvezo.wya.model.RespondInviteModel
import com.norvezo.wya.model.UpdateDialogIdModel
import com.norvezo.wya.utils.ErrorUtils
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.Utility

import org.greenrobot.eventbus.Subscribe

class AttachmentImageActivity : BaseActivity<Chat.View, Chat.Presenter>(), Chat.View {

    /**
     * Created here and replaceable through setMPresenter. Both notification dialogs cast it to
     * BaseMvpPresenterImpl, so any replacement must be that type.
     */
    private var presenter:Chat.Presenter = ChatPresenter()

    companion object {
        private const val EXTRA_URL = "extra_url"

        // The URL travels as the "extra_url" extra, the key the chat and the map lists send.
        fun start(context: Context, url:String) {
            val intent = Intent(context, AttachmentImageActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            context.startActivity(intent)
        }
    }

    private fun initUI() {
        // Shows the up arrow. Its press arrives in onOptionsItemSelected as android.R.id.home and
        // finishes the activity.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * A null or empty URL shows an error icon and never shows the progress bar. Otherwise the bar
     * is shown, and whichever Glide callback fires hides it. A failure while offline offers a
     * retry snackbar that calls loadImage again and starts a fresh request.
     */
    private fun loadImage() {
        val url = intent.getStringExtra(EXTRA_URL)
        if (TextUtils.isEmpty(url)) {
            val imageShowView =findViewById<ImageView>(R.id.image_full_view)!!
            imageShowView.setImageResource(R.drawable.ic_error_white)
        } else {
            val progressBar = findViewById<ProgressBar>(R.id.progress_bar_show_image)!!
            progressBar.visibility = View.VISIBLE     // show Progress Bar
            Glide.with(this)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)   //cache both original & resized image
                    .listener(object : RequestListener<String, GlideDrawable> {
                        override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                            findViewById<ProgressBar>(R.id.progress_bar_show_image)!!.visibility = View.GONE
                            if (!Utility.isNetworkAvailable(this@AttachmentImageActivity)) {
                                ErrorUtils.showSnackbar(getSnackbarAnchorView(), R.string.network_connection, R.string.dlg_retry, View.OnClickListener { loadImage() })
                            }
                            // Returning false leaves updating the target to Glide's normal failure
                            // handling.
                            return false
                        }
                        override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean):
                                Boolean {
                            findViewById<ProgressBar>(R.id.progress_bar_show_image)!!.visibility = View.GONE
                            // Returning false lets Glide set the drawable into the ImageView
                            // itself.
                            return false
                        }
                    })
                    .dontTransform()
                    .into(findViewById<ImageView>(R.id.image_full_view))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_image)
        initUI()
        loadImage()
    }

    /**
     * Takes Any, so every posted event reaches this method and is filtered by class.
     * bundleNotification is stored before the dialog uses it. The dialogs run through
     * runOnUiThread because the default delivery happens on the posting thread, which may be a
     * background thread.
     */
    @Subscribe
    fun onEvent(any: Any) {
        Log.i("AttachmentImageAct", "onEvent")
        if (any is SendInviteNotification) {
            bundleNotification = any.getBundle()
            runOnUiThread {
                inviteNotificationDialog(this@AttachmentImageActivity,
                        presenter as BaseMvpPresenterImpl<*>,bundleNotification)
            }
        } else if (any is FinishImageAdsActivity) {
            finish()
        } else if (any is FamilyRespondNotification) {
            bundleNotification = any.getBundle()
            runOnUiThread {
                familyNotificationDialog(this@AttachmentImageActivity,
                        presenter as BaseMvpPresenterImpl<*>,bundleNotification)
            }
        }
    }

    public override fun onStart() {
        super.onStart()
        // EventBus throws if the same subscriber registers twice, so the check makes repeated
        // onStart calls harmless.
        if (!eventBus!!.isRegistered(this)) {
            eventBus!!.register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // Events posted while the activity is stopped are not delivered to it.
        eventBus!!.unregister(this)
    }

    override fun error(message: String?) {

    }

    override fun showUpdatedData(updateDialogIdModel: UpdateDialogIdModel) {

    }

    override fun showUpdatedData(groupDetailModel: GroupDetailModel) {

    }

    override fun showUpdatedData(quickBloxDetailModel: QuickBloxDetailModel) {
    }

    override fun showUpdatedData(getUserStatusModel: GetUserStatusModel) {
    }

    override fun showUpdatedData(respondInviteModel: RespondInviteModel) {
        Log.i("AttachmentImActivity","respondInviteModel:"+respondInviteModel.toString())
    }

    override fun showFamilyResponse(resOnlyMessage: ResOnlyMessage) {
        Toaster.shortToast(resOnlyMessage.message)
    }

    override fun getMPresenter(): BaseMvpPresenter<*> {
        return presenter
    }

    /**
     * Casts to Chat.Presenter, so any other presenter type throws ClassCastException.
     */
    fun setMPresenter(presenter: BaseMvpPresenter<*>) {
        this.presenter = presenter as Chat.Presenter
    }

    override fun onComplete(task: Task<*>) {

    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Root layout used to anchor the retry snackbar.
     */
    override fun getSnackbarAnchorView(): View {
        return findViewById(R.id.layout_root)
    }

    override fun showMessage(msg: String) {
    }

}
