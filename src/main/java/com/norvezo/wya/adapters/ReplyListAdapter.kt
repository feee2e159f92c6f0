/*
 * Binds replies to item_reply_list rows, giving each position its own view type so a holder is
 * only reused at the same position. Each bind fills the text fields, and a one-shot pre-draw
 * listener cuts long comments to the text of their first four lines once layout exists. It loads
 * the avatar with Glide, falling back to a default image, and routes clicks to
 * OnReplyClickListener with the fixed commentPosition plus the row position. onCreateViewHolder
 * reads the current user id, which onBindViewHolder compares with each reply's author to show
 * either delete or report.
 */
package com.norvezo.wya.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.norvezo.wya.R
import com.norvezo.wya.model.socialmedia.ReplyItem
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.widget.utils.ExpandableTextView
import com.norvezo.wya.utils.widget.utils.Utils

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

class ReplyListAdapter(
    var context: Context?,
    private val replyList: ArrayList<ReplyItem>,
    private var commentPosition: Int,
    private var onReplyClickListener: OnReplyClickListener?) : RecyclerView.Adapter<ReplyListAdapter.ViewHolder>() {

    /**
     * Set in onCreateViewHolder, which runs before a new holder's first bind; stays empty when
     * context is null.
     */
    var userId: String = ""

    /**
     * Callbacks receive the row position captured at bind time, not one looked up at click time.
     */
    interface OnReplyClickListener {
        fun onReplyLike(commentPosition: Int, replyPosition: Int, isReplyLiked: Boolean, replyItem: ReplyItem)
        fun goToReplyUser(replyItem: ReplyItem)
        fun deleteReply(commentPosition: Int, replyPosition: Int, replyItem: ReplyItem)
        fun reportReply(commentPosition: Int, replyPosition: Int, replyItem: ReplyItem)

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Returns null for a missing view, empty text or a view not yet laid out. Otherwise it returns
     * the prefix ending at line index 3, the fourth line. Example: line ends 30, 60, 90, 118 give
     * the first 118 characters.
     */
    fun getEndText(textView: TextView?): String? {
        if (textView == null || TextUtils.isEmpty(textView.text)) {
            return null
        }
        val layout = textView.layout ?: return null
        val lastCharShown = layout.getLineEnd(3)
        val allText = textView.text.toString()
        return allText.substring(0, lastCharShown)
    }

    /**
     * Reports at most one row, so only replyList[0] is bound whenever the list is non-empty.
     */
    override fun getItemCount(): Int {
        return if (replyList.size != 0)
            1
        else 0
    }


    /**
     * A distinct view type per position makes RecyclerView pool holders separately for each row.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val item = replyList[position]
        holder?.itemView!!.findViewById<TextView>(R.id.tvUserName).text = item.userName
        holder.itemView.findViewById<TextView>(R.id.tvUserName).text = item.userName
        holder.itemView.findViewById<TextView>(R.id.tvCommentTime).text = item.timeSpan
        holder.itemView.findViewById<TextView>(R.id.tvLikeCount).text = item.likeCount.toString()
        holder.itemView.findViewById<TextView>(R.id.tvLikeCount).text = item.likeCount.toString()
        // isLiked and comment must be non-null, or the !! assertions throw during binding.
        holder.itemView.findViewById<CheckBox>(R.id.cbLike).isChecked = item.isLiked!!
        holder.itemView.findViewById<ExpandableTextView>(R.id.tvCommentText).text = item.comment!!
        holder.itemView.findViewById<ExpandableTextView>(R.id.tvCommentText).toggle()
        holder.itemView.findViewById<ExpandableTextView>(R.id.tvCommentText).expandText(false)
        holder.itemView.findViewById<ExpandableTextView>(R.id.tvCommentText).setContent(item.comment!!)

        // Once laid out, limits the comment to the text of its first four lines when it is longer
        val observer: ViewTreeObserver = holder.itemView.findViewById<ExpandableTextView>(R.id.tvCommentText).viewTreeObserver
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Any exception here is only printed, and the listener still returns true so the
                // frame is drawn.
                try {
                    val currentObserver = holder.itemView.findViewById<ExpandableTextView>(R.id.tvCommentText).viewTreeObserver
                    // The listener removes itself so the trimming runs once per bind; the isAlive
                    // check avoids the exception a dead observer throws on removal.
                    if (currentObserver.isAlive) {
                        currentObserver.removeOnPreDrawListener(this)
                    }
                    if (holder.itemView.findViewById<ExpandableTextView>(R.id.tvCommentText).layout != null) {
                        val str = holder.itemView.findViewById<ExpandableTextView>(R.id.tvCommentText).layout.text.toString()
                        if (!TextUtils.isEmpty(str.trim())) {
                            // Nothing is trimmed when the layout holds the full text (compared
                            // ignoring case) in four lines or fewer.
                            if (holder.itemView.findViewById<ExpandableTextView>(R.id.tvCommentText).layout.text.toString().equals(holder.itemView.findViewById<ExpandableTextView>(
                                    R.id.tvCommentText).text.toString(), true) && holder.itemView.findViewById<ExpandableTextView>(R.id.tvCommentText).layout.lineCount <= 4) {
                                return true
                            }
                            // Layout and non-blank text were checked above, so getEndText returns
                            // non-null here. The first four lines' length becomes the limit, e.g.
                            // 118 for the example in getEndText.
                            holder.itemView.findViewById<ExpandableTextView>(R.id.tvCommentText).setTextMaxLength(getEndText(holder.itemView.findViewById<ExpandableTextView>(
                                R.id.tvCommentText))!!.length)
                            Log.i("test", "testing $position")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Returning true lets the pending draw go ahead.
                return true
            }
        })

        // With no image URL nothing is loaded, and the view keeps whatever drawable it already
        // shows.
        if (!item.userImage.isNullOrEmpty()) {
            Glide.with(context)
                .load(item.userImage).listener(object : RequestListener<String, GlideDrawable> {
                    override fun onResourceReady(
                        resource: GlideDrawable?,
                        model: String?,
                        target: Target<GlideDrawable>?,
                        isFromMemoryCache: Boolean,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false leaves Glide to put the resource into the target as
                        // usual.
                        return false
                    }

                    override fun onException(
                        e: Exception?,
                        model: String?,
                        target: Target<GlideDrawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // On a failed load the default picture is requested into the same avatar
                        // view; its own failure is not handled further.
                        Glide.with(context)
                            .load("https://images.example/profile-pic/default")
                            .listener(object : RequestListener<String, GlideDrawable> {
                                override fun onResourceReady(
                                    resource: GlideDrawable?,
                                    model: String?,
                                    target: Target<GlideDrawable>?,
                                    isFromMemoryCache: Boolean,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    return false
                                }

                                override fun onException(
                                    e: Exception?,
                                    model: String?,
                                    target: Target<GlideDrawable>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    return false
                                }

                            })
                            .dontTransform()
                            .into(holder.itemView.findViewById<CircleImageView>(R.id.imgUser))
                        return false
                    }

                })
                .dontTransform()
                .into(holder.itemView.findViewById<CircleImageView>(R.id.imgUser))
        }

        holder.itemView?.findViewById<CheckBox>(R.id.cbLike)
            ?.setOnClickListener {
                // A CheckBox toggles before its click listener runs, so isChecked is already the
                // new like state.
                onReplyClickListener?.onReplyLike(commentPosition, position, holder.itemView.findViewById<CheckBox>(
                R.id.cbLike).isChecked, item)
            }

        // Only the reply's author sees delete; everyone else sees report, with its icon showing
        // whether this reply is already reported.
        if (userId == item.commentedBy) {
            holder.itemView.findViewById<ImageView>(R.id.imgDelete).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.imgReport).visibility = View.GONE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.imgDelete).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.imgReport).visibility = View.VISIBLE
            // isReported is compared with true, so null counts as not reported.
            holder.itemView.findViewById<ImageView>(R.id.imgReport).setImageDrawable(Utils.getDrawable(if (item.isReported == true)
                R.drawable.ic_reported
            else
                R.drawable.ic_report))
        }

        holder.itemView.findViewById<ImageView>(R.id.imgDelete).setOnClickListener {
            onReplyClickListener?.deleteReply(commentPosition, position, item)
        }

        holder.itemView.findViewById<ImageView>(R.id.imgReport).setOnClickListener {
            onReplyClickListener?.reportReply(commentPosition, position, item)
        }

        // Both the avatar and the user name open the reply author's profile.
        holder.itemView.findViewById<CircleImageView>(R.id.imgUser).setOnClickListener {
            onReplyClickListener?.goToReplyUser(item)
        }

        holder.itemView.findViewById<TextView>(R.id.tvUserName).setOnClickListener {
            onReplyClickListener?.goToReplyUser(item)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent!!.context)
        // Re-read on every holder creation, so userId follows the stored value whenever a new row
        // is inflated.
        context?.let {
            userId = PrefrenceHelper(it).getValueString("user_id")
        }
        return ViewHolder(inflater.inflate(R.layout.item_reply_list, parent, false))
    }
}
