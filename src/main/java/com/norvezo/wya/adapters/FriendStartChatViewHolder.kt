/*
 * Binds one friend row by setting the name, setting the radio button from the friend's isChecked,
 * and loading the avatar with Picasso. When the load succeeds the txtFirstLetter view is hidden.
 * When it fails, a default image is loaded into txtFirstLetter and that view is shown. The radio
 * button reports the friend, its checked state and the bound position to the adapter's listener.
 */
package com.norvezo.wya.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.norvezo.wya.model.FriendList
import com.norvezo.wya.production.R
import com.norvezo.wya.utils.Utility
import de.hdodenhof.circleimageview.CircleImageView

class FriendStartChatViewHolder(itemView: View, private var onItemCheckListener: FriendStartChatAdapter.OnItemCheckListener) : RecyclerView.ViewHolder(itemView) {
    private var ivFriend: CircleImageView
    private val txtFriendName: TextView
    private val rbFriend: RadioButton
    private val txtFirstLetter: CircleImageView

    init {
        ivFriend = itemView.findViewById(R.id.imgParticipantOne)
        txtFirstLetter =  itemView.findViewById(R.id.txtFirstLetterParticipantOne)
        txtFriendName = itemView.findViewById(com.norvezo.wya.R.id.txtFriendName)
        rbFriend = itemView.findViewById(com.norvezo.wya.R.id.rbFriend)
    }

    fun bind(friendToChat: FriendList?, pos: Int) {
        txtFriendName.text = friendToChat!!.name
        rbFriend.isChecked = friendToChat.isChecked

        // Fall back to the default profile picture when the friend has none.
        if(friendToChat.userImage.isNullOrEmpty())
        {
            // This writes to the model itself, so the list item keeps the default URL for later
            // binds.
            friendToChat.userImage = "https://images.example/profile-pic/default-avatar"
        }

        if(friendToChat.userImage.isNullOrEmpty()) {
            Utility.setRandomBackgroundToImageContact56dp(
                ivFriend,
                friendToChat.name!!
            )
            txtFirstLetter.visibility = View.VISIBLE
        }
        else{
            Picasso.with(itemView.context).load(friendToChat.userImage).into(
                ivFriend,
                object : Callback {
                    override fun onSuccess() {
                        txtFirstLetter.visibility = View.GONE
                    }

                    // The failed image is replaced by loading the default picture into
                    // txtFirstLetter rather than into ivFriend.
                    override fun onError() {
                        Picasso.with(itemView.context).load(
                            "https://images.example/profile-pic/default-avatar"
                        ).into(txtFirstLetter)

                        txtFirstLetter.visibility = View.VISIBLE
                    }
                })
        }

        // Each bind replaces the previous listener, so a recycled row reports only its current
        // friend and position.
        rbFriend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A RadioButton stays checked when it is clicked again, and the model's isChecked
                // is not updated here, so the listener must update it for a rebind to show the
                // same state.
                onItemCheckListener.onItemChecked(friendToChat, rbFriend.isChecked, pos)
            }
        })
    }
}
