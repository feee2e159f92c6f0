/*
 * Binds a list of observees into RecyclerView rows with each name and a round profile picture
 * loaded by Glide, falling back to a default avatar URL when the item has no picture or the load
 * fails. On the home screen a tap stores the row's position in row_index and rebinds every row, so
 * only that row carries the ic_box background. getSections fills the section positions that
 * getPositionForSection reads, so it must run first. Items added by addItems are not announced to
 * the view.
 */
package com.norvezo.wya.adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SectionIndexer
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.norvezo.wya.R
import com.norvezo.wya.model.InvitesModel
import com.norvezo.wya.utils.Utility

import de.hdodenhof.circleimageview.CircleImageView

class MapInviteFriendListAdapter(
    var context: Context,

    private val mItems : ArrayList<InvitesModel.AllInvites.Observee>,
    private var isHome: Boolean
): RecyclerView.Adapter<MapInviteFriendListAdapter.ViewHolder>(),
    SectionIndexer {

    /**
     * Start position of each section, matching the order of the array from getSections; null until
     * getSections runs.
     */
    private var mSectionPositions: ArrayList<Int>? = null
    /**
     * Position of the selected row, -1 while none is selected; it is only set and read when isHome
     * is true.
     */
    private var row_index  :Int = -1

    private fun showPlaceHolder(vh : ViewHolder, name: String) {
        vh.tvFriendImage.setImageDrawable(Utility.getDrawableWithText(name))
        vh.ivFriendImage.visibility = View.GONE
        vh.tvFriendImage.visibility = View.VISIBLE
    }

    /**
     * Copies and appends the given items. A null argument throws, and the caller must notify the
     * adapter itself.
     */
    fun addItems(items: ArrayList<InvitesModel.AllInvites.Observee>?){
        this.mItems.addAll(ArrayList(items!!))
    }

    override fun getItemCount(): Int {
        return this.mItems.size
    }

    /**
     * Keeps the first position of each new upper-cased first letter; for the names Dan, dora, Eve
     * it returns D, E with positions 0, 2. Names must be non-null and non-empty.
     */
    override fun getSections(): Array<String> {
        val sections: ArrayList<String> = ArrayList(26)
        mSectionPositions = ArrayList(26)
        var i = 0
        val size: Int = mItems.size
        while (i < size) {
            // Each new upper-cased first letter starts a section at this position
            val section: String = mItems[i].name!![0].toString().toUpperCase()
            if (!sections.contains(section)) {
                sections.add(section)
                mSectionPositions?.add(i)
            }
            ++i
        }
        return sections.toArray<String>(arrayOfNulls<String>(0))
    }

    override fun getSectionForPosition(position: Int): Int {
        return 0
    }

    /**
     * getSections must have run, or the !! throws; an out-of-range index also throws.
     */
    override fun getPositionForSection(sectionIndex: Int): Int {
        return mSectionPositions!![sectionIndex]
    }

    /**
     * One view type per position, so holders are never shared between positions.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(b: ViewHolder?, position: Int) {

        val observee: InvitesModel.AllInvites.Observee? = mItems[position]

        if(observee is InvitesModel.AllInvites.Observee){

            b?.let { vh ->

                vh.tvFriendName.setTextColor(ContextCompat.getColor(context, if(isHome) R.color.black else R.color.white))

                val name = observee.name!!
                vh.tvFriendName.setText(name)

                // Visibility is set on every bind, so the round image shows whatever an earlier
                // bind left.
                vh.ivFriendImage.visibility = View.VISIBLE
                vh.tvFriendImage.visibility = View.GONE


                // Only null goes straight to the default avatar; an empty string is still passed
                // to the first load and its listener.
                if(observee.userImage != null) {

                    Glide.with(context)
                        .load(observee.userImage)
                        .listener(object: RequestListener<String, GlideDrawable>{
                            override fun onException(
                                e: Exception?,
                                model: String?,
                                target: Target<GlideDrawable>?,
                                isFirstResource: Boolean
                            ): Boolean {

                                // A failed load starts a second load of the default avatar into
                                // the same view; returning false lets Glide carry on with its own
                                // failure handling.
                                Glide.with(context)
                                    .load("https://cdn.example/profile-pic/default-avatar")
                                    .into(vh.ivFriendImage)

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
                        .into(vh.ivFriendImage)
                }
                else{
                    Glide.with(context)
                        .load("https://cdn.example/profile-pic/default-avatar")
                        .into(vh.ivFriendImage)
                }

                // The listener captures this bind's position. A tap on row 3 sets row_index to 3,
                // and notifyDataSetChanged rebinds every row, so row 3 gets the box and the others
                // are cleared. Off the home screen a tap changes nothing.
                vh.linearObserveeItem.setOnClickListener(
                    object : View.OnClickListener{
                        override fun onClick(view: View?) {
                            if(isHome) {
                                row_index = position
                                notifyDataSetChanged()
                            }
                        }
                    }
                )

                // Highlight the selected row on the home screen
                if(isHome){
                    // Resource 0 removes the background, so a row that lost the selection is reset
                    // when it is rebound.
                    if(row_index==position) vh.linearObserveeItem.setBackgroundResource(R.drawable.ic_box)
                    else vh.linearObserveeItem.setBackgroundResource(0)
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val item = LayoutInflater.from(parent!!.context).inflate(R.layout.item_map_group_friend_list, parent, false)
        return ViewHolder(item)
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        val linearObserveeItem: LinearLayout      = view.findViewById(R.id.linearObserveeItem)
        val tvFriendName: TextView                = view.findViewById(R.id.tvFriendName)
        val tvFriendImage: ImageView              = view.findViewById(R.id.tvFriendImage)
        val ivFriendImage: CircleImageView        = view.findViewById(R.id.ivFriendImage)
    }
}
