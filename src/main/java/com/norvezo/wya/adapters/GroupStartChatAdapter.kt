/*
 * Shows groups in a RecyclerView, each row with a name, a radio button and an image, and reports
 * radio-button clicks to an OnItemCheckListener. The adapter keeps its rows in mList: the add
 * methods change the list and binding reads it by position. Binding loads the group image with
 * Glide into ivGroup. When there is no image or the load fails, a default image is shown in
 * txtFirstLetter, which is hidden again once the group image is ready.
 */
package com.norvezo.wya.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.norvezo.wya.R
import com.norvezo.wya.model.FriendList
import com.norvezo.wya.model.GroupListModel

import de.hdodenhof.circleimageview.CircleImageView

class GroupStartChatAdapter(
    private val mList: ArrayList<GroupListModel.Group>,
    var onItemCheckListener: OnItemCheckListener
) : RecyclerView.Adapter<GroupStartChatAdapter.ViewHolder>() {

    /**
     * Holds the views of one row; txtFirstLetter is the image view that carries the default
     * picture and is shown or hidden over ivGroup's result.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var ivGroup: CircleImageView = view.findViewById(com.norvezo.wya.production.R.id.imgParticipantOne)
        val txtFirstLetter=view.findViewById<CircleImageView>(com.norvezo.wya.production.R.id.txtFirstLetterParticipantOne)
        val txtGroupName: TextView = view.findViewById(R.id.txtFriendName)
        val rbGroup: RadioButton = view.findViewById(R.id.rbFriend)
    }

    /**
     * Replaces the whole list; neither add method notifies the adapter, so the caller must call a
     * notify method for rows to redraw.
     */
    fun addItems(items: ArrayList<GroupListModel.Group>) {
        mList.clear()
        this.mList.addAll(ArrayList(items))
    }

    fun addItemsWithoutClear(items: ArrayList<GroupListModel.Group>) {
        this.mList.addAll(ArrayList(items))
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * Returning the position makes every row its own view type, so a recycled holder is only
     * reused for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.txtGroupName.text = mList[position].name
        holder.rbGroup.isChecked = mList[position].isChecked
        // A null or empty image string both take the else branch and show the default picture.
        if (mList[position].image != null && mList[position].image!!.isNotEmpty()) {
            Glide.with(holder.itemView.context).load(
                mList[position].image
            )
            .listener(object : RequestListener<String, GlideDrawable> {
                override fun onException(
                    e: Exception?,
                    model: String?,
                    target: Target<GlideDrawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Fall back to the default avatar when the group image fails to load
                    Glide.with(holder.itemView.context).load("https://media.example/profile-pic/57292ce0-04ec-11e9-8661-17bcacc67027").into(holder.txtFirstLetter)
                    holder.txtFirstLetter.visibility = View.VISIBLE

                    // Returning false lets Glide go on with its own failure handling of the
                    // ivGroup target.
                    return false
                }

                override fun onResourceReady(
                    resource: GlideDrawable?,
                    model: String?,
                    target: Target<GlideDrawable>?,
                    isFromMemoryCache: Boolean,
                    isFirstResource: Boolean
                ): Boolean {
                    // The group image loaded, so the default picture is hidden; returning false
                    // lets Glide set the image on ivGroup.
                    holder.txtFirstLetter.visibility = View.GONE
                    return false

                }


            }).dontTransform()

                .into(holder.ivGroup)



        } else {
            Glide.with(holder.itemView.context).load("https://media.example/profile-pic/57292ce0-04ec-11e9-8661-17bcacc67027").into(holder.txtFirstLetter)
            holder.txtFirstLetter.visibility=View.VISIBLE
        }

        // The listener is set again on every bind and captures this bind's position; the checked
        // value passed is the button's state after the click.
        holder.rbGroup.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                onItemCheckListener.onItemChecked(
                    mList[position],
                    holder.rbGroup.isChecked,
                    position
                )
            }

        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_friend_start_chat, parent, false)
        return ViewHolder(view)
    }

    /**
     * This adapter only calls the group overload; the FriendList overload is left for other users
     * of the interface.
     */
    interface OnItemCheckListener {
        fun onItemChecked(friend: FriendList?, checked: Boolean, position: Int)
        fun onItemChecked(group: GroupListModel.Group?, checked: Boolean, position: Int)
    }

}
