/*
 * Binds one selectable friend row: the name sits in a CheckedTextView whose state mirrors
 * FriendList.isChecked, beside a Picasso-loaded picture with a fallback avatar view. Each bind and
 * each tap write the state back to the model and report it to the OnItemCheckListener with the row
 * position. A friend whose _id appears in the shared checkedIds list is checked by a simulated
 * click at bind time, which runs the same path as a real tap.
 */
package com.norvezo.wya.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckedTextView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.norvezo.wya.R.id as IdRes
import com.norvezo.wya.model.FriendList
import com.norvezo.wya.production.R.id as ProductionViewIds

import de.hdodenhof.circleimageview.CircleImageView

/**
 * checkedIds is the list held by the adapter and shared by every holder; only its _id values are
 * compared.
 */
class FriendsParticipantViewHolder(
    itemView: View, private var onItemCheckListener: FriendsParticipantsAdapter.OnItemCheckListener,
    private val checkedIds: ArrayList<FriendList>
) :
    RecyclerView.ViewHolder(itemView){

    /**
     * Kept across binds of this holder and set by the checkedIds scan below.
     */
    private var toCheck: Boolean = false
    private var ivParticipant: CircleImageView = itemView.findViewById(ProductionViewIds.imgParticipantOne)
    private val txtFirstLetter: CircleImageView = itemView.findViewById(ProductionViewIds.txtFirstLetterParticipantOne)
    private val chkTextParticipantName: CheckedTextView = itemView.findViewById(IdRes.chkTextParticipantName)

    fun bind(b: FriendList?, pos: Int){
        if (b == null){
            throw NullPointerException()
        }else{
            chkTextParticipantName.text = b.name
            chkTextParticipantName.isChecked = b.isChecked
            // The listener hears the current state on every bind, not only when the state changes.
            onItemCheckListener.onItemChecked(b, chkTextParticipantName.isChecked, pos)

            // This writes the default URL into the model itself, so later binds of the same item
            // see a non-empty image.
            if (b.userImage.isNullOrEmpty())
                b.userImage = "https://media.example/profile-pic/default-avatar"

            if (!b.userImage.isNullOrEmpty()) {
                Picasso.with(itemView.context)
                    .load(b.userImage)
                    .into(ivParticipant, object : Callback {
                        override fun onSuccess() {
                            txtFirstLetter.visibility = View.GONE
                        }
                        // On failure, the default avatar goes into txtFirstLetter, which is then
                        // shown over the participant image.
                        override fun onError() {
                            Picasso.with(itemView.context)
                                .load("https://media.example/profile-pic/default-avatar")
                                .into(txtFirstLetter)
                            txtFirstLetter.visibility = View.VISIBLE
                        }
                    })
            } else{
                Picasso.with(itemView.context)
                    .load("https://media.example/profile-pic/default-avatar")
                    .into(txtFirstLetter)
                txtFirstLetter.visibility = View.VISIBLE
            }

            // A tap updates the view, then the model, then the listener, so the model always ends
            // equal to the view.
            chkTextParticipantName.setOnClickListener {
                chkTextParticipantName.isChecked = !chkTextParticipantName.isChecked
                b.isChecked = chkTextParticipantName.isChecked
                onItemCheckListener.onItemChecked(b, chkTextParticipantName.isChecked, pos)
            }
            
            // With checkedIds ids [x, y] and b._id == "y", the first pass sets toCheck false and
            // the second sets it true and breaks. A match in any slot wins because the loop stops
            // there.
            if (checkedIds.size > 0) {
                for (i in 0..checkedIds.size-1) {
                    if (b._id == checkedIds[i]._id) {
                        toCheck = true
                        break
                    }
                    toCheck = false
                }
            }

            if (toCheck && !chkTextParticipantName.isChecked) {
                // performClick toggles the state, so it runs only when the item is not
                // already checked in the model.
                chkTextParticipantName.performClick()
            }
        }
    }
}
