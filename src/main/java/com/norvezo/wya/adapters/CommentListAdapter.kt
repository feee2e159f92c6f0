/*
 * Binds a list of comments into RecyclerView rows. Each row is inflated from one layout and filled
 * in onBindViewHolder from the CommentsItem at its position. Row state that must outlast
 * rebinding, the open reply box and its draft text, is written back onto the CommentsItem itself.
 * User actions on a row are not handled here but passed to OnCommentClickListener with the bound
 * position and item. Replies under a comment appear in a nested RecyclerView driven by
 * ReplyListAdapter, and after layout a one-shot pre-draw listener caps long comment text using
 * getEndText.
 */
package com.norvezo.wya.adapters

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.norvezo.wya.R
import com.norvezo.wya.R.id as IdRes
import com.norvezo.wya.model.socialmedia.CommentsItem
import com.norvezo.wya.utils.PrefrenceHelper
import com.norvezo.wya.utils.Toaster
import com.norvezo.wya.utils.widget.utils.ExpandableTextView
import com.norvezo.wya.utils.widget.utils.Utils
import de.hdodenhof.circleimageview.CircleImageView

/**
 * commentList is read by position and also changed in place (showAddReply, replyText), and it is
 * the same list object the caller passed in. onReplyClickListener is not used by this adapter's
 * own rows; it is only handed on to each nested ReplyListAdapter and may be null.
 */
class CommentListAdapter(
    var context: Context?,
    private var commentList: ArrayList<CommentsItem>,
    private var isMyPost: Boolean,
    private var onCommentClickListener: OnCommentClickListener,
    private var onReplyClickListener: ReplyListAdapter.OnReplyClickListener?
) : RecyclerView.Adapter<CommentListAdapter.ViewHolder>() {

    /**
     * Receives every row action. The position given is the index that was bound when the click
     * listener was set, not one read again at click time.
     */
    interface OnCommentClickListener {
        fun onDeleteComment(position: Int, commentsItem: CommentsItem)
        fun onReportCommentClick(position: Int, commentsItem: CommentsItem)
        fun goToUser(commentsItem: CommentsItem)
        /**
         * isCommentLiked is the checkbox state after the click has toggled it, that is, the new
         * liked state.
         */
        fun onCommentLike(position: Int, isCommentLiked: Boolean, commentsItem: CommentsItem)
        /**
         * Called only when the reply box holds non-empty text, after that text has been stored in
         * commentsItem.replyText.
         */
        fun onReplyClick(position: Int, commentsItem: CommentsItem)
    }

    /**
     * Holds no cached views, so every bind looks each view up again with findViewById on itemView.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent!!.context).inflate(R.layout.item_comment_list, parent, false)
        return ViewHolder(view)
    }

    /**
     * Uses the position as the view type, so each position has its own type. RecyclerView pools
     * holders by type, so a holder made for index 3 is only rebound for index 3, and
     * onCreateViewHolder runs for each distinct position shown.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Returns the view's text from the start to the end of its fourth laid-out line. For example,
     * lines ending at offsets 40, 85, 120 and 160 give the first 160 characters. It returns null
     * when the view is null or empty or has no layout yet, so it is only useful after layout.
     */
    fun getEndText(textView: TextView?): String? {
        if (textView == null || TextUtils.isEmpty(textView.text)) {
            return null
        }
        val layout = textView.layout

        if (layout != null) {
            // 4 - 1 is the zero-based index of the fourth line, and getLineEnd gives the offset
            // just past that line.
            val end = layout.getLineEnd(4 - 1)
            val fullText = textView.text.toString()

            return fullText.substring(0, end)
        }
        return null
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {

        // The item is read directly by index, so position must be within commentList.
        val commentsItem = commentList[position]

        val userName = holder?.itemView!!.findViewById<TextView>(IdRes.tvUserName)
        userName.text = commentsItem.userName

        val txtUserName = holder.itemView.findViewById<TextView>(IdRes.tvUserName)
        txtUserName.text = commentsItem.userName

        val commentsTime = holder.itemView.findViewById<TextView>(IdRes.tvCommentTime)
        commentsTime.text = commentsItem.timeSpan

        val likeCountTotal = holder.itemView.findViewById<TextView>(IdRes.tvLikeCount)
        likeCountTotal.text = commentsItem.likeCount.toString()

        val likeCountTotal2 = holder.itemView.findViewById<TextView>(IdRes.tvLikeCount)
        likeCountTotal2.text = commentsItem.likeCount.toString()

        val likeView = holder.itemView.findViewById<CheckBox>(IdRes.cbLike)
        // isLiked, comment and showAddReply must be non-null, or binding throws a
        // NullPointerException.
        likeView.isChecked = commentsItem.isLiked!!


        val txtCommentText = holder.itemView.findViewById<ExpandableTextView>(IdRes.tvCommentText)
        txtCommentText.setContent(commentsItem.comment!!)


        // The reply box follows the item's showAddReply flag, so a box left open is shown open
        // again when the row is rebound.
        if (commentList[position].showAddReply!!) {
            val clAddReply = holder.itemView.findViewById<ConstraintLayout>(IdRes.clAddReply)
            clAddReply.visibility = View.VISIBLE
        } else {
            val clAddReply = holder.itemView.findViewById<ConstraintLayout>(IdRes.clAddReply)
            clAddReply.visibility = View.GONE
        }

        val imgReply = holder.itemView.findViewById<ImageView>(IdRes.imgReply)
        // Changes the reply box and the flag together. Opening the box clears any earlier draft;
        // closing it leaves the text as it is.
        imgReply.setOnClickListener {
            if (commentList[position].showAddReply!!) {
                commentList[position].showAddReply = false
                val clAddReply = holder.itemView.findViewById<ConstraintLayout>(IdRes.clAddReply)
                clAddReply.visibility = View.GONE
            } else {
                val edtComment = holder.itemView.findViewById<EditText>(IdRes.edtReply)

                edtComment.setText("")
                commentList[position].showAddReply = true
                val clAddReply = holder.itemView.findViewById<ConstraintLayout>(IdRes.clAddReply)
                clAddReply.visibility = View.VISIBLE
            }
        }

        val tvReply = holder.itemView.findViewById<TextView>(IdRes.tvReply)
        // Runs the same toggle as imgReply, so both controls share one state on the item.
        tvReply.setOnClickListener {
            if (commentList[position].showAddReply!!) {
                commentList[position].showAddReply = false
                val clAddReply = holder.itemView.findViewById<ConstraintLayout>(IdRes.clAddReply)
                clAddReply.visibility = View.GONE
            } else {
                val edtComment = holder.itemView.findViewById<EditText>(IdRes.edtReply)

                edtComment.setText("")
                commentList[position].showAddReply = true
                val clAddReply = holder.itemView.findViewById<ConstraintLayout>(IdRes.clAddReply)
                clAddReply.visibility = View.VISIBLE
            }
        }

        val imgAddReply = holder.itemView.findViewById<ImageView>(IdRes.imgAddReply)
        imgAddReply.setOnClickListener {
            // Only a non-empty draft is sent, and whitespace-only text counts as non-empty. The
            // draft is stored on the item before the callback, so the listener can read it from
            // commentsItem.replyText.
            if (holder.itemView.findViewById<EditText>(IdRes.edtReply).text.toString().isNotEmpty()) {
                commentList[position].replyText =
                    holder.itemView.findViewById<EditText>(IdRes.edtReply).text.toString()

                onCommentClickListener.onReplyClick(position, commentList[position])
            } else {
                Toaster.shortToast(context?.getString(R.string.lbl_enter_a_reply))
            }
        }

        // These calls run on every bind and set the content again before the pre-draw listener
        // below measures it.
        holder.itemView.findViewById<ExpandableTextView>(IdRes.tvCommentText).toggle()
        holder.itemView.findViewById<ExpandableTextView>(IdRes.tvCommentText).expandText(false)
        holder.itemView.findViewById<ExpandableTextView>(IdRes.tvCommentText)
            .setContent(commentsItem.comment!!)

        // Once laid out, limit comments longer than four lines to their first four lines
        val observer =
            holder.itemView.findViewById<ExpandableTextView>(IdRes.tvCommentText).viewTreeObserver
        // A new listener is registered on each bind. It removes itself on its first pre-draw, so
        // it runs once per registration.
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                try {
                    val currentObserver =
                        holder.itemView.findViewById<ExpandableTextView>(IdRes.tvCommentText).viewTreeObserver
                    // The observer is fetched again because the one captured at registration may
                    // have been replaced and may no longer be alive.
                    if (currentObserver.isAlive) {
                        currentObserver.removeOnPreDrawListener(this)
                    }
                    if (holder.itemView.findViewById<ExpandableTextView>(IdRes.tvCommentText)
                            .layout != null
                    ) {
                        if (!TextUtils.isEmpty(
                                holder.itemView.findViewById<ExpandableTextView>(IdRes.tvCommentText).layout?.text?.toString()
                                    ?.trim()
                            )
                        ) {

                            // The cap is skipped only when the laid-out text equals the view's
                            // text (ignoring case) and takes at most four lines. In every other
                            // case the maximum length becomes the character count up to the end of
                            // the fourth line, as returned by getEndText.
                            if (!(holder.itemView.findViewById<ExpandableTextView>(IdRes.tvCommentText).layout?.text?.toString()
                                    .equals(
                                        holder.itemView.findViewById<ExpandableTextView>(IdRes.tvCommentText).text?.toString(),
                                        true
                                    ) && holder.itemView.findViewById<ExpandableTextView>(IdRes.tvCommentText).layout.lineCount <= 4)
                            ) {
                                holder.itemView.findViewById<ExpandableTextView>(IdRes.tvCommentText)
                                    .setTextMaxLength(
                                        getEndText(holder.itemView.findViewById<ExpandableTextView>(IdRes.tvCommentText))!!.length
                                    )
                                Log.i("test", "testing " + position)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure here, such as a null result from getEndText, is caught and
                    // printed, and the text is left without a cap.
                    e.printStackTrace()
                }

                // Returning true lets the current draw go ahead.
                return true
            }
        })

        // When the comment has a user image, that image is tried first. If it fails to load, the
        // fixed default avatar is loaded into the same image view instead.
        if (!commentsItem.userImage.isNullOrEmpty()) {
            Glide.with(context)
                .load(commentsItem.userImage)
                .listener(object : RequestListener<String, GlideDrawable> {
                    override fun onException(
                        e: Exception?,
                        model: String?,
                        target: Target<GlideDrawable>?,
                        isFirstResource: Boolean
                    ): Boolean {

                        Glide.with(context)
                            .load("https://cdn.example/profile-pic/default-avatar")
                            .listener(object : RequestListener<String, GlideDrawable> {
                                override fun onException(
                                    e: Exception?,
                                    model: String?,
                                    target: Target<GlideDrawable>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: GlideDrawable?,
                                    model: String?,
                                    target: Target<GlideDrawable>?,
                                    isFromMemoryCache: Boolean,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    return false
                                }
                            }).dontTransform()
                            .into(holder.itemView.findViewById<CircleImageView>(IdRes.imgUser))
                        // Returning false leaves Glide's normal failure handling in place for the
                        // first request.
                        return false
                    }

                    override fun onResourceReady(
                        resource: GlideDrawable?,
                        model: String?,
                        target: Target<GlideDrawable>?,
                        isFromMemoryCache: Boolean,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide set the loaded drawable on the target as
                        // usual.
                        return false
                    }
                })
                .dontTransform()
                .into(holder.itemView.findViewById<CircleImageView>(IdRes.imgUser))
        } else {
            // Without a user image, the default avatar is loaded directly. Its listeners return
            // false and change nothing.
            Glide.with(context)
                .load("https://cdn.example/profile-pic/default-avatar")
                .listener(object : RequestListener<String, GlideDrawable> {
                    override fun onException(
                        e: Exception?,
                        model: String?,
                        target: Target<GlideDrawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                        resource: GlideDrawable?,
                        model: String?,
                        target: Target<GlideDrawable>?,
                        isFromMemoryCache: Boolean,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }
                })
                .dontTransform()
                .into(holder.itemView.findViewById<CircleImageView>(IdRes.imgUser))
        }

        // A comment with replies shows them in a nested list and hides both reply controls. A new
        // reply can therefore only be started on a comment that has no replies, and only when
        // isPostOwner is true.
        if (commentsItem.repliedComments != null && commentsItem.repliedComments!!.isNotEmpty()) {
            holder.itemView.findViewById<RecyclerView>(IdRes.rvReply).visibility = View.VISIBLE

            // A new adapter, layout manager and animator are built on every bind. The parent
            // comment's position is passed along with the shared reply listener.
            val replyListAdapter = ReplyListAdapter(
                context,
                commentsItem.repliedComments!!,
                position,
                onReplyClickListener
            )
            val linearLayoutManager = LinearLayoutManager(context)
            holder.itemView.findViewById<RecyclerView>(IdRes.rvReply).layoutManager =
                linearLayoutManager
            holder.itemView.findViewById<RecyclerView>(IdRes.rvReply).itemAnimator =
                DefaultItemAnimator()
            holder.itemView.findViewById<RecyclerView>(IdRes.rvReply).adapter = replyListAdapter
            holder.itemView.findViewById<ImageView>(IdRes.imgReply).visibility = View.GONE
            holder.itemView.findViewById<TextView>(IdRes.tvReply).visibility = View.GONE
        } else {
            holder.itemView.findViewById<RecyclerView>(IdRes.rvReply).visibility = View.GONE
            // A null isPostOwner is treated as false.
            if (commentsItem.isPostOwner != null && commentsItem.isPostOwner!!) {
                holder.itemView.findViewById<ImageView>(IdRes.imgReply).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(IdRes.tvReply).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<ImageView>(IdRes.imgReply).visibility = View.GONE
                holder.itemView.findViewById<TextView>(IdRes.tvReply).visibility = View.GONE
            }
        }

        // An own comment gets the delete icon and any other comment gets the report icon.
        // Ownership is decided by comparing commentedBy with the user_id string stored in
        // preferences. With a null context this block is skipped, and both icons keep the
        // visibility they had before.
        if (context != null) {
            if (commentsItem.commentedBy == PrefrenceHelper(context!!).getValueString("user_id")) {
                holder.itemView.findViewById<ImageView>(IdRes.imgDelete).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(IdRes.imgReport).visibility = View.GONE
            } else {
                holder.itemView.findViewById<ImageView>(IdRes.imgDelete).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(IdRes.imgReport).visibility = View.VISIBLE
                // Comparing with == true treats a null isReported as not reported.
                if (commentsItem.isReported == true) {
                    holder.itemView.findViewById<ImageView>(IdRes.imgReport)
                        .setImageDrawable(Utils.getDrawable(R.drawable.ic_reported))
                } else {
                    holder.itemView.findViewById<ImageView>(IdRes.imgReport)
                        .setImageDrawable(Utils.getDrawable(R.drawable.ic_report))
                }
            }
        }

        // A CheckBox toggles itself before its click listener runs, so isChecked already holds the
        // new state when the callback is made.
        holder.itemView.findViewById<CheckBox>(IdRes.cbLike)
            .setOnClickListener {
                onCommentClickListener.onCommentLike(
                    position,
                    holder.itemView.findViewById<CheckBox>(IdRes.cbLike).isChecked,
                    commentsItem
                )
            }

        holder.itemView.findViewById<ImageView>(IdRes.imgDelete)
            .setOnClickListener {
                onCommentClickListener.onDeleteComment(
                    position,
                    commentsItem
                )
            }

        holder.itemView.findViewById<ImageView>(IdRes.imgReport)
            .setOnClickListener {
                onCommentClickListener.onReportCommentClick(
                    position,
                    commentsItem
                )
            }

        // Tapping the avatar or the user name both lead to goToUser with the same item.
        holder.itemView.findViewById<CircleImageView>(IdRes.imgUser)
            .setOnClickListener {
                onCommentClickListener.goToUser(commentsItem)
            }
        holder.itemView.findViewById<TextView>(IdRes.tvUserName).setOnClickListener {
            onCommentClickListener.goToUser(commentsItem)
        }
    }

    override fun getItemCount(): Int {
        // The row count follows commentList directly, so the adapter must be notified after the
        // list changes.
        return commentList.size
    }
}
