/*
 * Binds a list of observees from an invites model into RecyclerView rows, showing each name and a
 * round profile picture that Glide loads, or an image drawn from the name when the load fails. The
 * same list backs a SectionIndexer: getSections records where each first letter begins and
 * getPositionForSection reads those positions, so getSections has to run first. isHome picks black
 * name text for the home screen and white elsewhere.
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
import com.norvezo.wya.utils.CustomTypeface
import com.norvezo.wya.utils.Utility

import de.hdodenhof.circleimageview.CircleImageView

class HomeObserverListAdapter(var context: Context, private var mItems : ArrayList<InvitesModel.AllInvites.Observee>?, private var isHome: Boolean ): RecyclerView.Adapter<HomeObserverListAdapter.ViewHolder>(),
    SectionIndexer {
    /**
     * Start position of each section, in the same order as the array getSections returns; null
     * until getSections has run.
     */
    private var mSectionPositions: ArrayList<Int>? = null
    private var row_index  :Int = -1

    override fun getItemCount(): Int {
        return this.mItems!!.size
    }

    /**
     * Walks the list once and keeps the first position of each upper-cased first letter; for the
     * names anna, Bob, ben, Carl it returns A, B, C with positions 0, 1, 3. Every name must be
     * non-null and non-empty, and each call rebuilds mSectionPositions.
     */
    override fun getSections(): Array<String> {
        val sections: ArrayList<String> = ArrayList(26)
        mSectionPositions = ArrayList(26)
        var i = 0
        val size: Int = mItems!!.size
        while (i < size) {
            // Each new upper-cased first letter starts a section at this position
            val section: String = mItems!![i].name!![0].toString().toUpperCase()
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
     * Needs getSections to have run first; an index outside the recorded sections throws.
     */
    override fun getPositionForSection(sectionIndex: Int): Int {
        return mSectionPositions!![sectionIndex]
    }

    /**
     * Each position gets its own view type, so a holder is only reused for the position it was
     * created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }


    override fun onBindViewHolder(b: ViewHolder?, position: Int) {
        b?.let { vh->

            vh.tvFriendName.setTextColor(ContextCompat.getColor(context,if(isHome)  R.color.black else R.color.white))

            val name = this.mItems!!.get(position).name!!
            vh.tvFriendName.setText(name)

            // Fall back to the default profile picture when no image is set
            if(mItems!![position].userImage.isNullOrEmpty()) {
                mItems!![position].userImage = "https://cdn.example/profile-pic/default-avatar"
            }

            mItems!![position].userImage?.let { userImage ->

                Glide.with(context)
                    .load(userImage)
                    .listener(object: RequestListener<String, GlideDrawable>{
                        // Draws the name into tvFriendImage and hides the round image; returning
                        // false leaves Glide's own failure handling in place.
                        override fun onException(
                            e: Exception?,
                            model: String?,
                            target: Target<GlideDrawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            showPlaceHolder(vh, name)
                            return false
                        }

                        // Shows the round image and hides the text image, undoing an earlier
                        // failure on this holder.
                        override fun onResourceReady(
                            resource: GlideDrawable?,
                            model: String?,
                            target: Target<GlideDrawable>?,
                            isFromMemoryCache: Boolean,
                            isFirstResource: Boolean
                        ): Boolean {
                            vh.ivFriendImage.visibility = View.VISIBLE
                            vh.tvFriendImage.visibility = View.GONE
                            return false
                        }

                    })
                    .dontTransform()
                    .into(vh.ivFriendImage)

            }?: showPlaceHolder(vh, name)
        }
    }

    private fun showPlaceHolder(vh : ViewHolder, name: String) {
        vh.tvFriendImage.setImageDrawable(Utility.getDrawableWithText(name))
        vh.ivFriendImage.visibility = View.GONE
        vh.tvFriendImage.visibility = View.VISIBLE
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val item = LayoutInflater.from(parent!!.context).inflate(R.layout.item_home_observer, parent, false)
        val viewHolder = ViewHolder(item)
        // The light typeface is applied once per new holder, not on every bind.
        CustomTypeface.setCustomTypeface(
            context,
            viewHolder.tvFriendName,
            context.getString(R.string.san_francisco_light)
        )
        return viewHolder
    }

    /**
     * Copies the given items and appends them to the list. A null argument throws. Nothing is
     * notified here, so the caller must refresh the view.
     */
    fun addItems(items: ArrayList<InvitesModel.AllInvites.Observee>?){
        this.mItems!!.addAll(ArrayList(items!!))
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        val linearObserveeItem: LinearLayout      = view.findViewById(R.id.linearObserveeItem)
        val tvFriendName: TextView                = view.findViewById(R.id.tvFriendName)
        val tvFriendImage: ImageView              = view.findViewById(R.id.tvFriendImage)
        val ivFriendImage: CircleImageView        = view.findViewById(R.id.ivFriendImage)
    }
}
