/*
 * Shows groups as RecyclerView rows, each with the group's name and either the group image loaded
 * by Picasso or, when there is no image or loading fails, a drawable built from the name.
 * onCreateViewHolder inflates a row and ViewHolder looks its views up once. onBindViewHolder fills
 * them from mItems and sends row taps to the OnGroupClick set through setOnGroupClick, which must
 * be set before any row is tapped.
 */
package com.norvezo.wya.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.norvezo.wya.R
import com.norvezo.wya.model.GroupListModel
import com.norvezo.wya.utils.Utility

 /**
  * mItems is the list handed in, not a copy, so addItems and clear also change the caller's list.
  */
 class GroupListAdapter(var context: Context, private var mItems: ArrayList<GroupListModel.Group>) : RecyclerView.Adapter<GroupListAdapter.ViewHolder>()
{
    private var onGroupClick: OnGroupClick? = null

    /**
     * Appends a copy of items without notifying the adapter, so the caller has to call a notify
     * method before the rows redraw.
     */
    fun addItems(items: ArrayList<GroupListModel.Group>)
    {
        mItems.addAll(ArrayList(items))
    }

    fun clear()
    {
        mItems.clear()
    }


    /**
     * Returning the position gives every row its own view type, so a recycled holder is only
     * reused for the same position.
     */
    override fun getItemViewType(position: Int): Int
    {
        return position
    }


    override fun getItemCount(): Int
    {
        return mItems.size
    }

    override fun onBindViewHolder(holder: GroupListAdapter.ViewHolder?, position: Int)
    {
        holder?.let {
            // Throws if a group's name is null.
            val name = mItems[position].name!!
            holder.tvGroupName.text = name
            if (!mItems[position].image.isNullOrEmpty())
            {
                // Visibility is switched only in the callbacks, so until loading finishes the row
                // keeps the visibility its holder last had.
                Picasso.with(context).load(mItems[position].image).into(holder.ivGroupImage, object : Callback
                {
                    override fun onError()
                    {
                        holder.tvGroupImage.setImageDrawable(Utility.getDrawableWithText(name))
                        holder.ivGroupImage.visibility = View.GONE
                        holder.tvGroupImage.visibility = View.VISIBLE
                    }

                    override fun onSuccess()
                    {
                        holder.ivGroupImage.visibility = View.VISIBLE
                        holder.tvGroupImage.visibility = View.GONE
                    }

                })
            }
            else
            {
                holder.tvGroupImage.setImageDrawable(Utility.getDrawableWithText(name))
                holder.ivGroupImage.visibility = View.GONE
                holder.tvGroupImage.visibility = View.VISIBLE

            }
            holder.rlGroupItem.setOnClickListener(object : View.OnClickListener
            {
                override fun onClick(view: View?)
                {
                    // Uses the position captured at bind time, and throws if setOnGroupClick was
                    // never called.
                    onGroupClick!!.onGroupClick(mItems[position])
                }
            })
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): GroupListAdapter.ViewHolder
    {
        val view = LayoutInflater.from(parent!!.context).inflate(R.layout.item_group_list, parent, false)
        return ViewHolder(view)
    }


    fun setOnGroupClick(onGroupClick: OnGroupClick)
    {
        this.onGroupClick = onGroupClick
    }


    interface OnGroupClick
    {
        fun onGroupClick(data: GroupListModel.Group)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val tvGroupName: TextView = view.findViewById(R.id.tvGroupName)
        val tvGroupImage: ImageView = view.findViewById(R.id.tvGroupImage)
        val ivGroupImage: ImageView = view.findViewById(com.norvezo.wya.production.R.id.ivGroupImage)
        val rlGroupItem: RelativeLayout = view.findViewById(R.id.rlGroupItem)
    }


}
