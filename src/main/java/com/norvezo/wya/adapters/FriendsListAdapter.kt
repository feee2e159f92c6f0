/*
 * Feeds a RecyclerView of friends, one row for each FriendList entry. Each row shows the name and
 * a circular picture loaded with Glide, and a tap reports the friend's _id through
 * OnClickListener. As a SectionIndexer, the adapter builds an index of first letters from the same
 * list, so a fast-scroll can jump to the first friend under a letter. getSections must run before
 * getPositionForSection, because only getSections fills the position table. The picture goes into
 * one of two image views, and the Glide callbacks decide which of them is visible.
 */
package com.norvezo.wya.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SectionIndexer
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.norvezo.wya.R
import com.norvezo.wya.R.id as IdRes
import com.norvezo.wya.model.FriendList

import de.hdodenhof.circleimageview.CircleImageView

/**
 * The adapter keeps the list it is given, so addItems also grows the caller's list.
 */
class FriendsListAdapter(
    var context: Context, private var mItems: ArrayList<FriendList>?
) : RecyclerView.Adapter<FriendsListAdapter.ViewHolder>(), SectionIndexer {

    /**
     * Index i holds the first adapter position of the i-th letter returned by getSections. It
     * stays null until getSections runs.
     */
    private var mSectionPositions: ArrayList<Int>? = null
    /**
     * It must be set through setClickListener before any row is tapped, since the tap handler
     * dereferences it with !!.
     */
    private var onClickListener: OnClickListener? = null

    /**
     * Appends a copy of items without notifying the adapter, so the caller has to trigger a
     * refresh. A null items throws inside the ArrayList constructor.
     */
    fun addItems(items: ArrayList<FriendList>?) {
        this.mItems!!.addAll(ArrayList(items))
    }

    override fun getItemCount(): Int {
        return mItems!!.size
    }

    /**
     * Returning the position makes every row its own view type, so RecyclerView only reuses a
     * holder for the same position.
     */
    override fun getItemViewType(position: Int	): Int {
        return position
    }

    /**
     * Reads the table built by getSections, so sectionIndex must be below the number of sections
     * that call returned.
     */
    override fun getPositionForSection(sectionIndex: Int): Int {
        return mSectionPositions!![sectionIndex]
    }

    override fun getSectionForPosition(position: Int): Int {
        return 0
    }

    // One section per distinct upper-cased first letter, remembering the first position of each.
    override fun getSections(): Array<String>{
        // For the names "anna", "Bob", "alex", the loop yields sections [A, B] and positions [0,
        // 1]. The third name adds nothing because "A" is already present, so each letter points at
        // its first occurrence only.
        val sections = ArrayList<String>(26)
        // The table is rebuilt on every call, so it matches the list as it was at the last
        // getSections call.
        mSectionPositions = ArrayList(26)
        var i = 0
        val size = mItems!!.size
        while (i < size) {
            val section = mItems!![i].name!![0].toString().toUpperCase()
            if (!sections.contains(section)){
                sections.add(section)
                (mSectionPositions as ArrayList<Int>).add(i)
            }
            i++
        }
        return sections.toTypedArray()
    }

    override fun onBindViewHolder(b: ViewHolder?, position: Int) {
        if (b != null){
            val name = mItems!![position].name!!
            // A null picture becomes the empty string, and an empty one is then replaced by the
            // default avatar URL.
            val image = if (mItems!![position].userImage!=null) mItems!![position].userImage!! else ""
            b.tvFriendName.text = name
            val url =
                if (image.isEmpty()) "https://media.example/profile-pic/default-avatar" else image
            if (url.isNotEmpty())
                Glide.with(context)
                    .load(url)
                    .listener(object : RequestListener<String?, GlideDrawable?> {
                        override fun onException(
                            e: Exception?,
                            model: String?,
                            target: Target<GlideDrawable?>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // On failure, the main view is hidden and the fallback view shows the
                            // default avatar instead.
                            b.ivFriendImage.visibility = View.GONE
                            b.tvFriendImage.visibility = View.VISIBLE
                            Glide.with(context).load(
                                "https://media.example/profile-pic/default-avatar"
                            ).into(b.tvFriendImage)
                            return false
                        }

                        override fun onResourceReady(
                            resource: GlideDrawable?,
                            model: String?,
                            target: Target<GlideDrawable?>?,
                            isFromMemoryCache: Boolean,
                            isFirstResource: Boolean
                        ): Boolean {
                            // A successful load undoes any fallback left on this recycled holder
                            // by an earlier failure.
                            b.ivFriendImage.visibility = View.VISIBLE
                            b.tvFriendImage.visibility = View.GONE
                            return false
                        }
                    })
                    .dontTransform()
                    .into(b.ivFriendImage)
            // The listener receives the _id of the item at the position captured when the row was
            // bound.
            b.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onClickListener!!.onFriendItemClick(mItems!![position]._id!!)
                }
            })
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup?, viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent!!.context).inflate(R.layout.item_friends_list, parent, false)
        return ViewHolder(view)
    }

    fun setClickListener(onClickListener: OnClickListener){
        this.onClickListener = onClickListener
    }

    /**
     * Holds the name text and two image views: ivFriendImage for the loaded picture and
     * tvFriendImage for the default avatar.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val tvFriendName: TextView = view.findViewById(IdRes.tvFriendName)
        val tvFriendImage: CircleImageView = view.findViewById(IdRes.tvFriendImage)
        val ivFriendImage: CircleImageView = view.findViewById(IdRes.ivFriendImage)
    }

    interface OnClickListener{
        fun onFriendItemClick(_id: String)
    }
}
