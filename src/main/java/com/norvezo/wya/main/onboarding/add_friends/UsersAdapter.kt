/*
 * Shows a checkable list of users with profile pictures. Each row's checked state lives in its
 * User object and is reported to an OnItemCheckListener. Binding a row reports its current state,
 * and a tap flips the checkbox, writes the new state back to the User and reports it again.
 * setSelectedAll overwrites every flag and rebinds the list.
 */
package com.norvezo.wya.main.onboarding.add_friends

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.norvezo.wya.R
import com.norvezo.wya.model.User
import de.hdodenhof.circleimageview.CircleImageView

class UsersAdapter(private val mUsersList: ArrayList<User>,
                   var onItemCheckListener: OnItemCheckListener
                   ) : RecyclerView.Adapter<UsersAdapter.UsersViewHolder>() {

    var isSelectedAllClicked = false

    override fun getItemCount(): Int {
        return mUsersList.size
    }

    /**
     * Returning the position makes every row its own view type. A holder is therefore only reused
     * for the same row, and onCreateViewHolder receives the position as pos.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: UsersViewHolder?, position: Int) {
        if (holder != null) {
            holder.chkTextContactName.text = mUsersList[position].name
            holder.chkTextContactName.isChecked = mUsersList[position].isChecked

                // This runs on every bind, not only on taps, so the listener hears a row's state
                // whenever the row is shown, including after setSelectedAll.
                onItemCheckListener.onItemChecked(mUsersList[position]._id, holder.chkTextContactName.isChecked, position)

            val userImage = mUsersList[position].userImage
            // With no URL, the default avatar is loaded into the second image view and that view
            // is made visible. imgContacts is not touched.
            if (userImage.isNullOrEmpty()) {
                Picasso.with(holder.itemView.context)
                        .load("https://assets.example/profile-pic/default-avatar")
                        .into(holder.txtFirstLetter)
                holder.txtFirstLetter.visibility = View.VISIBLE
            } else {
                Picasso.with(holder.itemView.context).load(mUsersList[position].userImage)
                        .into(holder.imgContacts,object : Callback{
                            override fun onSuccess() {
                                // A loaded picture hides the fallback view. A failed load fills
                                // the fallback view with the default avatar and shows it instead.
                                holder.txtFirstLetter.visibility = View.GONE
                            }
                            override fun onError() {
                                Picasso.with(holder.itemView.context)
                                        .load("https://assets.example/profile-pic/default-avatar")
                                        .into(holder.txtFirstLetter)
                                holder.txtFirstLetter.visibility = View.VISIBLE
                            }
                        })
            }

            // Writing the toggled state back to the User keeps the model in step with the view, so
            // a later rebind shows the same state.
            holder.chkTextContactName.setOnClickListener {
                holder.chkTextContactName.isChecked = !holder.chkTextContactName.isChecked
                mUsersList[position].isChecked = holder.chkTextContactName.isChecked
                    onItemCheckListener.onItemChecked(mUsersList[position]._id, holder.chkTextContactName.isChecked, position)
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, pos: Int): UsersViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_users, parent, false)
        return UsersViewHolder(view)
    }

    class UsersViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var imgContacts : CircleImageView = itemView.findViewById(com.norvezo.wya.production.R.id.imgParticipantOne)
        var txtFirstLetter : CircleImageView = itemView.findViewById(com.norvezo.wya.production.R.id.txtFirstLetterParticipantOne)
        var chkTextContactName: CheckedTextView = itemView.findViewById(R.id.chkTextParticipantName)
    }

    fun setSelectedAll(isAllChecked: Boolean){
        isSelectedAllClicked = true
        for (user in mUsersList){
            user.isChecked = isAllChecked
        }

        // Rebinding every row updates the checkboxes and, through onBindViewHolder, reports each
        // row's new state.
        notifyDataSetChanged()
    }

    interface OnItemCheckListener {
        fun onItemChecked(userId: String?, checked: Boolean, position: Int)
    }
}
