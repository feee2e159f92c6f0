/*
 * Binds one chat dialog to a reusable list row, showing its name, its last message (bold while
 * unread), a relative time, an avatar and a selection highlight. A tap passes the dialog and its
 * position to the adapter's listener. A long press toggles the dialog in a selection list that the
 * companion object shares across every holder, and the first long press asks the listener to start
 * an action mode with actionModeCallbacks. The delete item in that mode sends the selection to
 * ChatHelper, removes the returned ids from QbDialogHolder and notifies the listener. Ending the
 * mode clears the selection and rebinds the list, and group dialogs are joined on every bind.
 */
package com.norvezo.wya.main.chat

import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.support.annotation.StringRes
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.quickblox.chat.QBChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.norvezo.wya.R
import com.norvezo.wya.utils.ErrorUtils
import com.norvezo.wya.utils.ProgressUtil
import com.norvezo.wya.utils.Utility
import com.norvezo.wya.utils.chat.ChatHelper
import com.norvezo.wya.utils.qb.QbDialogHolder
import com.norvezo.wya.utils.qb.QbUsersHolder

import de.hdodenhof.circleimageview.CircleImageView

class ChatListViewHolder(itemView: View, private var onItemListener: ChatListAdapter.OnItemListener):
        RecyclerView.ViewHolder(itemView) {

    /**
     * The avatar and fallback views are looked up through the production R class, while the other
     * views use this package's R.
     */
    private var imgChatUser: CircleImageView = itemView.findViewById(com.norvezo.wya.production.R.id.imgParticipantOne)
    private val txtChatUserName: TextView = itemView.findViewById(R.id.txtChatUserName)
    /**
     * This is an image view despite its name: it shows the fallback picture when the avatar load
     * fails and is hidden when a load succeeds.
     */
    private val txtFirstLetter: CircleImageView = itemView.findViewById(com.norvezo.wya.production.R.id.txtFirstLetterParticipantOne)
    private val txtLastChat: TextView = itemView.findViewById(R.id.txtLastChat)
    private val txtLastMessageTime: TextView = itemView.findViewById(R.id.txtLastMessageTime)
    private val clItemChatList: ConstraintLayout = itemView.findViewById(R.id.clItemChatList)

    /**
     * Holds the elapsedRealtime of the last accepted action-mode item tap, and 0 means none yet;
     * onActionItemClicked reads and updates it.
     */
    private var mLastClickTime = 0L

    /**
     * Holders are reused for other dialogs, so every view value is set on each call rather than
     * kept from before, and both listeners are replaced so they capture this dialog and position.
     */
    fun bind(qbChatDialog: QBChatDialog, position: Int) {

        txtChatUserName.text = qbChatDialog.name
        // A null or empty last message both set blank text, so a recycled row never keeps the
        // previous dialog's message.
        if(qbChatDialog.lastMessage!=null && !qbChatDialog.lastMessage!!.isEmpty())
            txtLastChat.text = qbChatDialog.lastMessage
        else
            txtLastChat.text = ""
        setLastUnreadMessageBold(qbChatDialog)
        txtLastMessageTime.text = Utility.getTimeAgo(qbChatDialog.lastMessageDateSent)

        val fullImage = getImageUrl(qbChatDialog)
        // Clearing the old drawable stops the previous row's avatar from showing while Glide loads
        // this one.
        imgChatUser.setImageDrawable(null)

        // Fall back to the default profile picture when the dialog has no image
        setChatUserPicture(qbChatDialog,
            if (fullImage.isEmpty())
                "https://storage.example/profile-pic/57292ce0-04ec-11e9-8661-17bcacc67027"
            else
                fullImage)

        // The highlight is recomputed from the shared selection, so a recycled holder shows the
        // state of the dialog it now holds.
        setItemBackgroundColor(qbChatDialog)

        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onItemListener.onItemChecked(qbChatDialog, position)
            }
        })

        itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                // Returning true consumes the long press, so the click listener does not also
                // fire. selectItem toggles this dialog in and out of the selection.
                // The first long press starts the action mode; later ones add to its selection.
                if (selectedDialog.isEmpty()) onItemListener.onItemLongClick(actionModeCallbacks)
                selectItem(qbChatDialog)
                return true
            }

        })

        // Each bind of a group dialog calls join, and success and failure are both ignored, so
        // binding never waits on the result.
        if (qbChatDialog.type === QBDialogType.GROUP) {
            ChatHelper.getInstance()!!.join(qbChatDialog, object : QBEntityCallback<Void?> {
                override fun onSuccess(result: Void?, bundle: Bundle?) {
                }

                override fun onError(e: QBResponseException) {
                }
            })
        }
    }

    /**
     * When logged in, a dialog that is not private uses its photo, and a private dialog uses the
     * customData of an occupant who is not the current user; the loop keeps the last such
     * occupant, which is the partner in a two-person dialog. It returns an empty string when
     * logged out, when the user is missing from QbUsersHolder or when no value exists, and bind
     * then uses the default picture.
     */
    private fun getImageUrl(qbChatDialog: QBChatDialog):String{
        var fullImage = ""

        if(QBChatService.getInstance().isLoggedIn) {
            if (qbChatDialog.type != QBDialogType.PRIVATE)
                return qbChatDialog.photo ?: ""
            else {
                for (qbId in qbChatDialog.occupants) {
                    if (ChatHelper.getInstance()!!.currentUser?.id != qbId) {
                        fullImage = QbUsersHolder.getInstance()!!.getUserById(qbId)?.customData ?: ""
                    }
                }
            }
        }

        return fullImage
    }

    /**
     * One instance exists per holder, but because selectedDialog is static, the mode acts on
     * dialogs chosen from any row.
     */
    private val actionModeCallbacks = object : ActionMode.Callback {

        private fun deleteSelectedDialogs() {
            // The copy is needed because onActionItemClicked finishes the mode right after this
            // call, and onDestroyActionMode clears selectedDialog before the request returns.
            val dialogs = ArrayList(selectedDialog)
            ChatHelper.getInstance()!!.deleteDialogs(dialogs, object : QBEntityCallback<ArrayList<String>> {
                override fun onSuccess(dialogsIds: ArrayList<String>, bundle: Bundle) {
                    ProgressUtil.dismiss()
                    // The deleted ids are removed from the local dialog cache before the listener
                    // refreshes the list.
                    QbDialogHolder.getInstance()!!.deleteDialogs(dialogsIds)
                    onItemListener.onDialogDeleted()
                }

                override fun onError(e: QBResponseException) {
                    ProgressUtil.dismiss()
                    showErrorSnackbar(R.string.dialogs_deletion_error, e, object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // Retry runs the delete again with the dialogs of the failed request.
                            val current = ArrayList(selectedDialog)
                            selectedDialog.clear()
                            selectedDialog.addAll(dialogs)
                            deleteSelectedDialogs()
                            selectedDialog.clear()
                            selectedDialog.addAll(current)
                        }
                    })
                }
            })
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.action_mode_dialogs, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false tells the framework the menu was not changed.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {

            // Ignore repeated taps within one second
            if(SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                return false
            }
            mLastClickTime = SystemClock.elapsedRealtime()

            if (item.itemId == R.id.menu_dialogs_action_delete) {
                // The row's context is cast to AppCompatActivity, and the progress shown here is
                // dismissed in both delete callbacks.
                ProgressUtil.show(itemView.context as AppCompatActivity, R.string.deleting_chat)
                deleteSelectedDialogs()
                // Finishing the mode runs onDestroyActionMode and clears the selection, and the
                // request keeps its own copy of the list.
                mode.finish()
                return true
            }
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Notifying the adapter rebinds every row, so each highlight is recomputed from the
            // now empty selection.
            selectedDialog.clear()
            (itemView.parent as? RecyclerView)?.adapter?.notifyDataSetChanged()
        }
    }

    private fun setChatUserPicture(qbChatDialog: QBChatDialog?, imageUrl: String) {
        // The image is loaded with every disk cache strategy. On failure the default picture goes
        // into txtFirstLetter and that view is shown, and on success it is hidden. Both listeners
        // return false, so Glide still handles the target itself.
        Glide.with(itemView.context)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(object : RequestListener<String?, GlideDrawable?> {
                    override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable?>?, isFirstResource: Boolean): Boolean {
                        Log.i("onException", "imageUrl:" + e!!.printStackTrace())
                        Glide.with(itemView.context).load("https://storage.example/profile-pic/57292ce0-04ec-11e9-8661-17bcacc67027").into(txtFirstLetter)
                        txtFirstLetter.visibility = View.VISIBLE
                        return false
                    }

                    override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable?>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                        txtFirstLetter.visibility = View.GONE
                        return false
                    }
                }).dontTransform().into(imgChatUser)
    }

    private fun setLastUnreadMessageBold(qbChatDialog: QBChatDialog) {
        // The count is checked for null before it is compared. A count such as 3 gives bold black
        // text, while null or 0 gives the regular style and colour.
        if (qbChatDialog.unreadMessageCount != null && qbChatDialog.unreadMessageCount > 0) {
            txtLastChat.setTypeface(Typeface.DEFAULT_BOLD)
            txtLastChat.setTextColor(ContextCompat.getColor(itemView.context, R.color.black))
        } else {
            txtLastChat.setTypeface(Typeface.DEFAULT)
            txtLastChat.setTextColor(ContextCompat.getColor(itemView.context, R.color.event_invitation_date_color))
        }
    }

    private fun setItemBackgroundColor(qbChatDialog: QBChatDialog?) {
        clItemChatList.setBackgroundColor(ContextCompat.getColor(itemView.context,
                if (selectedDialog.contains(qbChatDialog)) R.color.selected_day_background else R.color.transparent))
    }

    /**
     * A second long press on a dialog that is already selected removes it, and membership uses the
     * list's equals comparison of QBChatDialog.
     */
    private fun selectItem(qBChatDialog: QBChatDialog): Unit {
        if (selectedDialog.contains(qBChatDialog))
            selectedDialog.remove(qBChatDialog)
        else
            selectedDialog.add(qBChatDialog)
        setItemBackgroundColor(qBChatDialog)
    }

    companion object {
        /**
         * Holds the dialogs long-pressed on any row. It is emptied in onDestroyActionMode, so a
         * selection never outlives one action mode.
         */
        private val selectedDialog: ArrayList<QBChatDialog> = arrayListOf()
    }

    /**
     * Shows the error through ErrorUtils on this row's view, with a retry action wired to
     * clickListener.
     */
    private fun showErrorSnackbar(@StringRes resId: Int, e: Exception,
                                  clickListener: View.OnClickListener): Snackbar {
        return ErrorUtils.showSnackbar(itemView, resId, e,
                R.string.dlg_retry, clickListener)
    }
}
