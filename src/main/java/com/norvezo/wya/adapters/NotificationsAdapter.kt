/*
 * Binds a list of notification records into swipeable RecyclerView rows, each showing a styled
 * one-line text, a relative time, and either a loaded image or a fallback image. onBindViewHolder
 * chooses the record's sub-object by its type string and takes its message, name and image URL
 * from it. It passes the URL to fetchImage, whose Glide listener switches between the two image
 * views through viewOnImageSuccess and viewOnImageError. A ViewBinderHelper keyed by each record's
 * _id keeps the swipe state for each record. Taps on a row or its delete icon go to the
 * OnClickListener the host registers through setonClickListener.
 */
package com.norvezo.wya.adapters

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.norvezo.wya.R
import com.norvezo.wya.model.NotificationModel
import com.norvezo.wya.utils.Utility

/**
 * The list passed in is held by reference, so the caller's list and this adapter read and grow the
 * same ArrayList through addItems.
 */
class NotificationsAdapter(
    var context: Context,
    private var mItems: ArrayList<NotificationModel.Notifications>
) :
    RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

    /**
     * Holds one host listener; each call to setonClickListener replaces the previous one.
     */
    private var clickListener: OnClickListener? = null

    /**
     * Ties each SwipeRevealLayout to a record id, so a row's open or closed state follows its
     * record when holders are rebound.
     */
    private val viewBinderHelper = ViewBinderHelper()

    /**
     * Callbacks to the host: the first two receive the tapped record, and the third receives an
     * invite status and id.
     */
    interface OnClickListener {
        fun onNotificationItemClick(data: NotificationModel.Notifications)
        fun onNotificationDeleteClick(data: NotificationModel.Notifications)
        fun onRespondInviteNotification(status: String?, _id: String?)
    }

    fun setonClickListener(clickListener: OnClickListener) {
        this.clickListener = clickListener
    }

    /**
     * Loads the URL into ivNotificationImage without Glide's default transform, and lets the load
     * result decide which of the two image views is visible.
     */
    private fun fetchImage(url: String, holder: ViewHolder, name: String) {
        Glide.with(context)
            .load(url)
            .listener(object : RequestListener<String, GlideDrawable> {
                // Returning false lets Glide go on with its normal failure handling after the
                // fallback view is shown.
                override fun onException(
                    e: Exception?,
                    model: String?,
                    target: Target<GlideDrawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    viewOnImageError(holder, name)
                    return false
                }

                // Returning false lets Glide set the loaded drawable into the target itself; this
                // callback only flips visibility.
                override fun onResourceReady(
                    resource: GlideDrawable?,
                    model: String?,
                    target: Target<GlideDrawable>?,
                    isFromMemoryCache: Boolean,
                    isFirstResource: Boolean
                ): Boolean {
                    viewOnImageSuccess(holder)
                    return false
                }

            })
            .dontTransform()
            .into(holder.ivNotificationImage)
    }

    /**
     * Shows the fallback ImageView in place of the main one and fills it from a fixed URL; the
     * name argument is not read here.
     */
    private fun viewOnImageError(holder: ViewHolder, name: String) {
        Glide.with(context)
            .load("https://cdn.example/profile-pic/57292ce0-04ec-11e9-8661-17bcacc67027")
            .into(holder.tvNotificationImage)

        holder.ivNotificationImage.visibility = View.GONE
        holder.tvNotificationImage.visibility = View.VISIBLE
    }

    /**
     * Undoes viewOnImageError, so a rebound holder that previously failed shows the main image
     * again.
     */
    private fun viewOnImageSuccess(holder: ViewHolder) {
        holder.ivNotificationImage.visibility = View.VISIBLE
        holder.tvNotificationImage.visibility = View.GONE
    }


    /**
     * Every view type inflates the same layout, unattached, because RecyclerView adds the row to
     * the parent itself; parent must be non-null.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent!!.context)
            .inflate(R.layout.item_notification_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = mItems.size

    /**
     * Returning the position gives each position its own view type, so RecyclerView reuses a
     * holder only for a row at the same position.
     */
    override fun getItemViewType(position: Int): Int = position

    /**
     * The id is the position itself, so it changes when items shift.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // A null holder skips binding entirely; the record's _id must be non-null, because it keys
        // the swipe state.
        holder?.let { holder ->
            viewBinderHelper.bind(holder.swipeRevealLayout, mItems[position]._id!!)
            // Both stay empty if the type matches no branch, and the image views then keep
            // whatever state the holder already had.
            var message = ""
            var name = ""
            // Each branch requires its matching sub-object and that object's message and name to
            // be non-null, or the !! throws; acceptInvite alone allows a null name.
            when (mItems[position].type) {
                "sendInvite" -> {
                    message = mItems[position].sendInvite!!.message!!
                    name = mItems[position].sendInvite!!.name!!
                    // let runs even for a null image; isNullOrEmpty sends both null and "" to the
                    // fallback view, without a network load.
                    mItems[position].sendInvite!!.image.let {
                        if (!it.isNullOrEmpty()) fetchImage(it, holder, name)
                        else viewOnImageError(holder, name)
                    }
                }
                "like" -> {
                    message = mItems[position].like!!.message!!
                    name = mItems[position].like!!.name!!
                    mItems[position].like!!.postThumbnail.let {
                        if (!it.isNullOrEmpty()) fetchImage(it, holder, name)
                        else viewOnImageError(holder, name)
                    }
                }
                "event" -> {
                    message = mItems[position].event!!.message!!
                    name = mItems[position].event!!.name!!
                    // Unlike the other branches, this sets the drawable directly and then shows
                    // the image view in place of the fallback view.
                    holder.ivNotificationImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.shape_event_notification_icon
                        )
                    )
                    viewOnImageSuccess(holder)
                }
                "group" -> {
                    // Group notifications use the group's image rather than a post thumbnail.
                    message = mItems[position].group!!.message!!
                    name = mItems[position].group!!.name!!
                    mItems[position].group!!.image.let {
                        if (!it.isNullOrEmpty()) fetchImage(it, holder, name)
                        else viewOnImageError(holder, name)
                    }
                }
                "comment" -> {
                    message = mItems[position].comment!!.message!!
                    name = mItems[position].comment!!.name!!
                    mItems[position].comment!!.postThumbnail.let {
                        if (!it.isNullOrEmpty()) fetchImage(it, holder, name)
                        else viewOnImageError(holder, name)
                    }
                }
                "commentLike" -> {
                    message = mItems[position].commentLike!!.message!!
                    name = mItems[position].commentLike!!.name!!
                    mItems[position].commentLike!!.postThumbnail.let {
                        if (!it.isNullOrEmpty()) fetchImage(it, holder, name)
                        else viewOnImageError(holder, name)
                    }
                }
                "likeRepliedComment" -> {
                    message = mItems[position].likeRepliedComment!!.message!!
                    name = mItems[position].likeRepliedComment!!.name!!
                    mItems[position].likeRepliedComment!!.postThumbnail.let {
                        if (!it.isNullOrEmpty()) fetchImage(it, holder, name)
                        else viewOnImageError(holder, name)
                    }
                }
                "repliedComment" -> {
                    message = mItems[position].repliedComment!!.message!!
                    name = mItems[position].repliedComment!!.name!!
                    mItems[position].repliedComment!!.postThumbnail.let {
                        if (!it.isNullOrEmpty()) fetchImage(it, holder, name)
                        else viewOnImageError(holder, name)
                    }
                }
                "addFamily" -> {
                    message = mItems[position].addFamily!!.message!!
                    name = mItems[position].addFamily!!.name!!
                    mItems[position].addFamily!!.image.let {
                        if (!it.isNullOrEmpty()) fetchImage(it, holder, name)
                        else viewOnImageError(holder, name)
                    }
                }
                "acceptFamily" -> {
                    message = mItems[position].acceptFamily!!.message!!
                    name = mItems[position].acceptFamily!!.name!!
                    mItems[position].acceptFamily!!.image.let {
                        if (!it.isNullOrEmpty()) fetchImage(it, holder, name)
                        else viewOnImageError(holder, name)
                    }
                }
                "addFriend" -> {
                    message = mItems[position].addFriend!!.message!!
                    name = mItems[position].addFriend!!.name!!
                    mItems[position].addFriend!!.image.let {
                        if (!it.isNullOrEmpty()) fetchImage(it, holder, name)
                        else viewOnImageError(holder, name)
                    }
                }
                "acceptFriend" -> {
                    message = mItems[position].acceptFriend!!.message!!
                    name = mItems[position].acceptFriend!!.name!!
                    mItems[position].acceptFriend!!.image.let {
                        if (!it.isNullOrEmpty()) fetchImage(it, holder, name)
                        else viewOnImageError(holder, name)
                    }
                }
                "acceptInvite" -> {

                    message = mItems[position].acceptInvite!!.message!!
                    // With no name, it stays "", so the text below starts with a space and the
                    // bold span is empty.
                    if (mItems[position].acceptInvite!!.name != null) {
                        name = mItems[position].acceptInvite!!.name!!
                    }
                    mItems[position].acceptInvite!!.image.let {
                        if (!it.isNullOrEmpty()) fetchImage(it, holder, name)
                        else viewOnImageError(holder, name)
                    }
                }
                "postShared" -> {
                    message = mItems[position].postShared!!.message!!
                    name = mItems[position].postShared!!.name!!
                    mItems[position].postShared!!.postThumbnail.let {
                        if (!it.isNullOrEmpty()) fetchImage(it, holder, name)
                        else viewOnImageError(holder, name)
                    }
                }
            }
            // Event rows put the message first, in grey, with the name after it in bold black;
            // every other type puts the bold name first, followed by the lower-cased message in
            // grey.
            val txt = (if (mItems[position].type == "event") {
                val text = "$message $name"
                val content = SpannableString(text)
                // For example, message "You are invited to" (18 chars) and name "Picnic" give a
                // 25-char text; bold and black cover 18..25, which is the space plus "Picnic", and
                // grey covers 0..18.
                content.setSpan(StyleSpan(Typeface.BOLD), message.length, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                content.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)),
                    message.length,
                    content.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                content.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            context,
                            R.color.grey_text
                        )
                    ), 0, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                content
            } else {
                // Only non-event messages are lower-cased, because they read as a continuation of
                // the name.
                val text = "$name ${message.toLowerCase()}"
                val content = SpannableString(text)
                // For example, name "Chess Club" (10 chars) and message "Added You" give "Chess
                // Club added you" (20 chars); bold and black cover 0..10, and grey covers 10..20,
                // starting at the space.
                content.setSpan(StyleSpan(Typeface.BOLD), 0, name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                content.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)),
                    0,
                    name.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                content.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            context,
                            R.color.grey_text
                        )
                    ), name.length, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                content

            })
            holder.tvNotificationName.text = txt
            // dateDiff must be non-null; it is converted with toLong before Utility formats it.
            holder.tvTime.text =
                Utility.getTimeFromTimeStampDifference(mItems[position].dateDiff!!.toLong())

            // `clickListener` must be set through `setonClickListener` before any tap, or this
            // throws. The lambda reads `mItems` at the holder's current adapter position when
            // tapped.
            holder.ivDelete.setOnClickListener {
                // The position is read at tap time, not captured at bind time, so the record is
                // correct after inserts or removals; NO_POSITION means the row is being removed or
                // laid out and the tap is ignored.
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION)
                    clickListener!!.onNotificationDeleteClick(mItems[pos])
            }
            holder.mainLayout.setOnClickListener {
                val pos = holder.adapterPosition
                // A tap opens the item only while the swipe layout is closed, so tapping a row
                // that shows its delete action does not also open it.
                if (holder.swipeRevealLayout.isClosed && pos != RecyclerView.NO_POSITION)
                    clickListener!!.onNotificationItemClick(mItems[pos])
            }
        }
    }

    /**
     * Appends a copy of the given list's contents to the shared list; no notify method is called
     * here, so the caller must trigger the redraw.
     */
    fun addItems(items: ArrayList<NotificationModel.Notifications>) {
        mItems.addAll(ArrayList(items))
    }

    /**
     * Looks up each row view once when the holder is created; tvTime and mainLayout take their ids
     * from the com.norvezo.wya.production.R class, and the other views use R.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNotificationName: TextView = view.findViewById(R.id.tvNotificationName)
        val tvNotificationImage: ImageView = view.findViewById(R.id.tvNotificationImage)
        val ivNotificationImage: ImageView = view.findViewById(R.id.ivNotificationImage)
        val tvTime: TextView = view.findViewById(com.norvezo.wya.production.R.id.tvTime)
        val rlDelete: RelativeLayout = view.findViewById(R.id.rlDelete)
        val ivDelete: ImageView = view.findViewById(R.id.ivDelete)
        val swipeRevealLayout: SwipeRevealLayout = view.findViewById(R.id.swipeRevealLayout)
        val mainLayout: RelativeLayout = view.findViewById(com.norvezo.wya.production.R.id.mainLayout)
    }


}
