/*
 * Lists group members in a RecyclerView with each member's name, a picture loaded by Picasso, and
 * a button whose label and callback depend on isFromGroupDetail: remove the member from the group,
 * or unblock a friend. A member without a picture gets a default one, and a failed load shows a
 * drawable built from the name. The button shows only when isAdmin is true and the member is not
 * an admin. Row and button taps go to the OnClickListener set through seClickListener. removeItem
 * drops one member with an animated removal, while addItems and clear change mItems without
 * notifying.
 */
package com.norvezo.wya.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.norvezo.wya.R
import com.norvezo.wya.model.GroupDetailModel
import com.norvezo.wya.utils.Utility

 /**
  * isAdmin says whether the viewer may see the button at all; isFromGroupDetail picks between the
  * remove and unblock modes.
  */
 class GroupMembersListAdapter(var context: Context, private var mItems: ArrayList<GroupDetailModel.Member>, private var isAdmin: Boolean, private var isFromGroupDetail: Boolean)
    : RecyclerView.Adapter<GroupMembersListAdapter.ViewHolder>()
{
    private var onClickListener: OnClickListener? = null

    /**
     * Appends a copy of items to the caller's list without notifying; the caller must notify for
     * rows to redraw.
     */
    fun addItems(items: ArrayList<GroupDetailModel.Member>)
    {
        mItems.addAll(ArrayList(items))
    }

    fun clear()
    {
        mItems.clear()
    }

    override fun getItemCount(): Int
    {
        return mItems.size
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int)
    {
        holder?.let {
            val name = mItems[position].name!!
            // A null userImage is treated as an empty string so the default-picture fallback
            // below covers it.
            var userImage = mItems[position].userImage ?: ""
            holder.tvMemberName.text = name

            // Fall back to a default profile picture when the member has none
            if (userImage.isNullOrEmpty())
                userImage = "https://media.example/profile-pic/default-avatar"
            if (!userImage.isNullOrEmpty())
            {
                Picasso.with(context).load(userImage).into(holder.ivMemberImage, object : Callback
                {
                    override fun onError()
                    {
                        holder.tvMemberImage.setImageDrawable(Utility.getDrawableWithText(name))
                        holder.ivMemberImage.visibility = View.GONE
                        holder.tvMemberImage.visibility = View.VISIBLE
                    }

                    override fun onSuccess()
                    {
                        holder.ivMemberImage.visibility = View.VISIBLE
                        holder.tvMemberImage.visibility = View.GONE
                    }

                })
            }

            if (isAdmin)
            {
                // Throws if a member's isAdmin is null. For example, an admin viewer sees the
                // button on a non-admin member but not on another admin.
                if (!mItems[position].isAdmin!!)
                {
                    holder.btnRemove.visibility = View.VISIBLE
                }
                else
                {
                    holder.btnRemove.visibility = View.GONE
                }
            }
            else
            {
                holder.btnRemove.visibility = View.GONE
            }

            holder.btnRemove.setOnClickListener {
                // adapterPosition is read at click time, not captured at bind time, so after
                // removeItem shifts rows the click still maps to the right member. NO_POSITION
                // means the row is being removed or not yet laid out.
                val pos = holder.adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                // Any exception from the callback, including one from a missing listener, is
                // printed rather than thrown.
                try
                {
                    if (isFromGroupDetail)
                    {
                        onClickListener!!.onRemoveClick(mItems[pos])
                    }
                    else
                    {
                        onClickListener!!.onUnBlockFriend(mItems[pos])

                    }
                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                }

            }

            holder.itemView.setOnClickListener {
                val pos = holder.adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                // Unlike the button, this is not guarded: it throws if no listener is set or the
                // member's _id is null.
                onClickListener!!.onGroupMemberItemClick(mItems[pos]._id!!)
            }
            // The label matches the callback the button fires above.
            holder.btnRemove.text = if (isFromGroupDetail) context.getString(R.string.btn_remove) else context.getString(R.string.unblock)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder
    {
        val view = LayoutInflater.from(parent!!.context).inflate(R.layout.item_group_member_list, parent, false)
        return ViewHolder(view)
    }

    fun removeItem(removedMember: GroupDetailModel.Member)
    {
        // The index is taken before removal because notifyItemRemoved needs the row's old
        // position. indexOf and remove both match by equals and act on the first equal member, so
        // removedMember must be in the list.
        val index = mItems.indexOf(removedMember)
        mItems.remove(removedMember)
        notifyItemRemoved(index)
    }

    /**
     * Must be called before any row or button is tapped.
     */
    fun seClickListener(onClickListener: OnClickListener)
    {
        this.onClickListener = onClickListener

    }

    interface OnClickListener
    {
        fun onRemoveClick(data: GroupDetailModel.Member)
        fun onUnBlockFriend(data: GroupDetailModel.Member)
        fun onGroupMemberItemClick(_id: String)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val tvMemberName: TextView = view.findViewById(R.id.tvMemberName)
        val tvMemberImage: ImageView = view.findViewById(R.id.tvMemberImage)
        val ivMemberImage: ImageView = view.findViewById(R.id.ivMemberImage)
        val btnRemove: Button = view.findViewById(R.id.btnRemove)

    }


}
