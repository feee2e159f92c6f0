/*
 * Binds a list of social-media posts into RecyclerView rows built from item_social_post. Each row
 * gets its text, counts and images, shows either owner or visitor controls, and sends every tap to
 * one registered OnClickListener. The host fills the list through addItem or updateData, which
 * notify the adapter so that onBindViewHolder runs for each row, and the lookup methods read that
 * same list. Each bind resets both expandable descriptions, sets their content, then adds a
 * one-shot pre-draw listener that caps the text at the length of its first four lines, using
 * getEndText. setClickListener must be called before any tap, since every handler dereferences the
 * listener with !!.
 */
package com.norvezo.wya.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Layout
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
import com.norvezo.wya.model.socialmedia.PostsItem
import com.norvezo.wya.utils.widget.utils.ExpandableTextView
import com.norvezo.wya.utils.widget.utils.Utils

import kotlinx.android.synthetic.main.item_social_post.view.*

import java.util.ArrayList

/**
 * The context is used for Glide loads and can be swapped later through setContext.
 */
class SocialPostAdapter(private var context: Context) : RecyclerView.Adapter<SocialPostAdapter.ViewHolder>() {
    /**
     * The adapter's own backing list. Entries are nullable, but binding and lookups assert them
     * non-null with !!, so a null entry throws when it is read.
     */
    private var socialPostList: ArrayList<PostsItem?> = ArrayList()
    private var onClickListener: OnClickListener?=null

    /**
     * Replaces the whole content with the given posts and redraws every row. The items are copied
     * into the adapter's own list, so later changes to the caller's list do not show until this is
     * called again.
     */
    internal fun addItem(list: ArrayList<PostsItem>) {
        if (socialPostList != null) {
            socialPostList.clear()
            socialPostList.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent!!.context).inflate(R.layout.item_social_post, parent, false))
    }

    /**
     * Returning the position makes every row its own view type, so RecyclerView only reuses a
     * holder for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        return socialPostList.size
    }

    /**
     * Fields asserted with !! must be present: isLiked, contentUrl, isOwner, isShared and
     * description, plus isReported for non-owners and sharedDescription for shared posts. A null
     * in any of these throws during binding.
     */
    override fun onBindViewHolder(c: SocialPostAdapter.ViewHolder?, position: Int) {
        c?.let {
            val item = socialPostList[position]!!
            it.itemView.txtUserName.text = item.userName
            it.itemView.txtTimeAgo.text = item.timeSpan
            it.itemView.txtCommentCount.text = item.commentCount.toString()
            it.itemView.txtLikeCount.text = item.likeCount.toString()
            it.itemView.txtShareCount.text = item.shareCount.toString()
            it.itemView.imgLike.isChecked = item.isLiked!!
            val postImg = item.contentUrl
            loadImage(postImg!!, it.itemView.imgPost)

            it.itemView.txtFriends.text = "${item.friendsCount} ${"Friends"}"

            // Resets the description views before setContent below, so a reused holder does not
            // keep the previous post's state.
            setDesriptionIntialValue(it)

            // Share controls are hidden by default and shown again only in the non-owner branch,
            // so owners never see them.
            it.itemView.txtShareCount.visibility = View.GONE
            it.itemView.imgShare.visibility = View.GONE
            if(item.isOwner!!)
            {
                it.itemView.imgPostDelete.visibility=View.VISIBLE
                it.itemView.imgPostReport.visibility=View.GONE

            }
            else
            {
                it.itemView.imgPostDelete.visibility=View.GONE
                it.itemView.imgPostReport.visibility=View.VISIBLE
                it.itemView.txtShareCount.visibility = View.VISIBLE
                it.itemView.imgShare.visibility = View.VISIBLE
                if(item.isReported!!)
                {
                    it.itemView.imgPostReport.setImageDrawable(Utils.getDrawable(R.drawable.ic_reported))
                }
                else{
                    it.itemView.imgPostReport.setImageDrawable(Utils.getDrawable(R.drawable.ic_report_post))
                }

            }

            // For a shared post, group3 with the shared header becomes visible and group4 goes
            // invisible, which keeps its space in the layout. For a regular post, group3 is GONE
            // and takes no space.
            if (item.isShared!!){
                it.itemView.group4.visibility=View.INVISIBLE
                it.itemView.group3.visibility=View.VISIBLE
                it.itemView.txtSharedUserName.text=item.userName
                it.itemView.txtSharedTimeAgo.text=item.timeSpan
                val userImage = item.userImage
                // A null userImage becomes an empty string, which loadImage treats as missing and
                // replaces with the fallback image.
                loadImage(userImage ?: "", it.itemView.imgSharedUser)
                it.itemView.txtSharedDesc.setContent(item.sharedDescription!!)
                val treeObserver = it.itemView.txtSharedDesc.getViewTreeObserver()
                // Text line count is only known after layout, so the trimming check runs just
                // before the first draw.
                treeObserver.addOnPreDrawListener(
                    object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            try {
                                val currentObserver = it.itemView.txtSharedDesc.viewTreeObserver
                                if (currentObserver.isAlive) {
                                    // The listener removes itself first, so the check runs once
                                    // per bind rather than on every frame.
                                    currentObserver.removeOnPreDrawListener(this)
                                }

                                // Once laid out, cut long or wrapped descriptions down to the first four lines
                                if (it.itemView.txtSharedDesc!!.layout != null
                                    && !TextUtils.isEmpty(
                                        it.itemView.txtSharedDesc!!.layout.getText().toString().trim())
                                ) {
                                    // Trimming happens when the laid-out text differs from the
                                    // view's text, ignoring case, or when it wraps past 4 lines.
                                    if (!it.itemView.txtSharedDesc!!
                                            .layout
                                            .getText()
                                            .toString()
                                            .equals(it.itemView.txtSharedDesc!!.getText().toString(), ignoreCase = true)
                                    || it.itemView.txtSharedDesc!!.getLayout().getLineCount() > 4) {

                                        // Caps the text at the length of its first four lines. For
                                        // example, lines of 30, 28, 35 and 40 characters give a
                                        // cap of 133.
                                        it.itemView.txtSharedDesc.setTextMaxLength(getEndText(it.itemView.txtSharedDesc)!!.length)

                                    }

                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // Returning true lets this frame draw normally.
                            return true
                        }
                    })


            }
            else{
                it.itemView.group4.visibility=View.VISIBLE
                it.itemView.group3.visibility=View.GONE
                it.itemView.txtUserName.text = item.userName
                it.itemView.txtTimeAgo.text = item.timeSpan
                val userImage = item.userImage
                loadImage(userImage ?: "", it.itemView.imgPostUser)
            }
            it.itemView.txtPostDesc.setContent(item.description!!)

            // Same one-shot, four-line cap as for the shared description, applied to the post's
            // own description.
            val treeObserver = it.itemView.txtPostDesc.getViewTreeObserver()
            treeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        try {
                            val currentObserver = it.itemView.txtPostDesc.viewTreeObserver
                            if (currentObserver.isAlive) {
                                currentObserver.removeOnPreDrawListener(this)
                            }

                            // Once laid out, cut long or wrapped descriptions down to the first four lines
                            if (it.itemView.txtPostDesc!!.layout != null
                                && !TextUtils.isEmpty(
                                    it.itemView.txtPostDesc!!.layout.getText().toString().trim())
                            ) {
                                if (!it.itemView.txtPostDesc!!
                                        .layout
                                        .getText()
                                        .toString()
                                        .equals(it.itemView.txtPostDesc!!.getText().toString(), ignoreCase = true)
                                    || it.itemView.txtPostDesc!!.getLayout().getLineCount() > 4) {

                                    it.itemView.txtPostDesc.setTextMaxLength(getEndText(it.itemView.txtPostDesc)!!.length)

                                }

                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }

                        return true
                    }
                })

            // The row, like, delete and report handlers read adapterPosition at tap time, while
            // the comment and share handlers use the position captured at bind.
            it.itemView.setOnClickListener{
                onClickListener!!.onPostClickListener(c.adapterPosition)
            }
            it.itemView.imgLike.setOnClickListener{
                onClickListener!!.onLikeClickListner(this.socialPostList.get(c.adapterPosition),(it as CheckBox).isChecked,c.adapterPosition)
            }
            // Delete and report call the same callback, so the receiver tells them apart by the
            // view passed in.
            it.itemView.imgPostDelete.setOnClickListener{
                onClickListener!!.onPostActionClickListener(c.adapterPosition,item,it)
            }
            it.itemView.imgPostReport.setOnClickListener{
                onClickListener!!.onPostActionClickListener(c.adapterPosition,item,it)
            }
            it.itemView.imgComment.setOnClickListener{
                onClickListener!!.onCommentClickListener(position,item)
            }
            it.itemView.txtCommentCount.setOnClickListener{
                onClickListener!!.onCommentClickListener(position,item)
            }
            it.itemView.imgShare.setOnClickListener{
                onClickListener!!.onShareClickListener(position,item)
            }
            it.itemView.txtShareCount.setOnClickListener{
                onClickListener!!.onShareClickListener(position,item)
            }
            it.itemView.imgPost.setOnClickListener{
                onClickListener!!.onPostImageClickListener(item.contentUrl!!)
            }
            // Taps on either author avatar or either name all open the same post's user.
            it.itemView.imgSharedUser.setOnClickListener{
                onClickListener!!.goToUSer(item)
            }
            it.itemView.txtSharedUserName.setOnClickListener{
                onClickListener!!.goToUSer(item)
            }
            it.itemView.imgPostUser.setOnClickListener{
                onClickListener!!.goToUSer(item)
            }
            it.itemView.txtUserName.setOnClickListener{
                onClickListener!!.goToUSer(item)
            }



        }
    }

    /**
     * An empty path skips straight to the fallback URL. Otherwise, if the load fails, onException
     * loads the fallback into the same view, and returning false lets Glide continue its own
     * failure handling.
     */
    private fun loadImage(path: String, b: ImageView) {
        if (path.isNotEmpty()) {
            Glide.with(context)
                .load(path)
                .listener(object : RequestListener<String, GlideDrawable> {
                    override fun onException(
                        e: Exception?,
                        model: String?,
                        target: Target<GlideDrawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        Glide.with(context).load("https://cdn.example/profile-pic/default-avatar").into(b)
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
                }).dontTransform().into(b)
        } else {
            Glide.with(context).load("https://cdn.example/profile-pic/default-avatar").into(b)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)



    fun setContext(context: Context) {
        this.context = context
    }


    fun getContext(): Context {
        return this.context
    }


    /**
     * Returns the first post whose userId equals id, or a new empty PostsItem when none match. A
     * null entry or a null userId met before a match throws because of !!.
     */
    fun getItemById(id:String):PostsItem{
        Log.i("shared Social", id)
        if (socialPostList != null && socialPostList!!.size > 0) {
           for(item in socialPostList){
               if(id.equals(item?.userId!!)){

                   return item
               }

           }
        }
        return PostsItem()
    }

    /**
     * Linear scan that matches on the post's id and returns its index, or -1 when nothing matches
     * or the list is empty.
     */
    fun getPositionById(id:String?):Int{
        if (socialPostList != null && socialPostList!!.size > 0) {
            for(i in 0..socialPostList!!.size-1){
                if(socialPostList!!.get(i)?.id!!.equals(id)){

                    return i
                }

            }
        }
        return -1
    }

    /**
     * Position must be inside the list, otherwise the list access throws.
     */
    fun getPostData(position: Int): PostsItem {
        return socialPostList[position]!!
    }


    /**
     * Swaps the post at position for the new one and redraws only that row. It does nothing on an
     * empty list, and position must be a valid index.
     */
    fun updateData(position:Int,postsItem:PostsItem?)
    {
        if (socialPostList != null && socialPostList!!.size > 0) {
            socialPostList!!.removeAt(position)
            socialPostList!!.add(position,postsItem)
            notifyItemChanged(position)
        }
    }

    /**
     * Returns the text up to the end of the fourth laid-out line, since getLineEnd takes a
     * zero-based index, so 3 means the fourth line. It returns null when the view is null, has no
     * text or has no layout yet.
     */
    fun getEndText(textView: TextView?): String? {
        var endText:String?=null;
        if (textView != null) {
            if(TextUtils.isEmpty(textView.getText())) {
                return endText;
            }
            val layout: Layout? = textView.getLayout()
            if(layout!=null) {
                val endIndex = layout.getLineEnd(3)
                return textView.getText().toString().substring(0, endIndex)
            }
        }

        return endText;
    }


    /**
     * Calls toggle and then expandText(false) on the post description and then on the shared
     * description, in that order, skipping any view that is not in the row.
     */
    fun setDesriptionIntialValue(holder: ViewHolder?){
        holder?.let {
            it.itemView?.findViewById<ExpandableTextView>(R.id.txtPostDesc)?.apply {
                this?.toggle()
            }
        }
        holder?.let {
            it.itemView?.findViewById<ExpandableTextView>(R.id.txtPostDesc)?.apply {
                this?.expandText(false)
            }
        }

        holder?.let {
            it.itemView?.findViewById<ExpandableTextView>(R.id.txtSharedDesc)?.apply {
                this?.toggle()
            }
        }
        holder?.let {
            it.itemView?.findViewById<ExpandableTextView>(R.id.txtSharedDesc)?.apply {
                this?.expandText(false)
            }
        }

    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    fun setClickListener(onClickListener: OnClickListener) {
        this.onClickListener = onClickListener

    }

    /**
     * Callbacks for row taps. Positions come from the bound holder, and PostsItem is the item
     * shown in that row.
     */
    interface OnClickListener {
        fun onPostClickListener(postPosition: Int)
        fun onLikeClickListner(_id: PostsItem?,isLiked:Boolean,adapterPosition:Int)
        fun onPostActionClickListener(postPosition:Int,postsItem: PostsItem,view:View)
        fun onCommentClickListener(postPosition: Int, postsItem: PostsItem)
        fun onShareClickListener(postPosition: Int, postsItem: PostsItem)
        fun onPostImageClickListener(path:String)
        fun goToUSer(postsItem: PostsItem)
    }
}
