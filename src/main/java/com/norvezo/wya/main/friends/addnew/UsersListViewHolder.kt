/*
 * Binds one user row in a selectable list. It shows the name in a checkable text view and the
 * profile picture in a circle image. Each bind reports the model's check state to the listener
 * once, and each later tap reports it again. If the picture fails to load, a second circle view
 * shows a default picture instead.
 */
package com.norvezo.wya.main.friends.addnew

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckedTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.norvezo.wya.R
import com.norvezo.wya.model.GetUsersModel
import de.hdodenhof.circleimageview.CircleImageView

class UsersListViewHolder(itemView: View, private var onItemCheckListener: UsersListAdapter.OnItemCheckListener) : RecyclerView.ViewHolder(itemView) {

    private var imgContacts: CircleImageView
    private val txtFirstLetter: CircleImageView
    private val chkTextParticipantName: CheckedTextView

    init {
        imgContacts = itemView.findViewById(com.norvezo.wya.production.R.id.imgParticipantOne)
        txtFirstLetter = itemView.findViewById(com.norvezo.wya.production.R.id.txtFirstLetterParticipantOne)
        chkTextParticipantName = itemView.findViewById(R.id.chkTextParticipantName)
    }

    /**
     * A null or empty userImage is overwritten on the model itself, so later binds of this user
     * load the default URL directly.
     */
    private fun setUserProfilePicture(user: GetUsersModel.User, selectedAllClicked: Boolean) {
        // Users without a picture get the default profile picture
        if (user.userImage.isNullOrEmpty())
            user.userImage = "https://images.example/profile-pic/57292ce0-04ec-11e9-8661-17bcacc67027"

        Glide.with(itemView.context).load(user.userImage).listener(object : RequestListener<String, GlideDrawable> {
            // On failure the default picture goes into txtFirstLetter, which is made visible.
            // Returning false leaves Glide's normal error handling in place for imgContacts.
            override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                Glide.with(itemView.context).load("https://images.example/profile-pic/57292ce0-04ec-11e9-8661-17bcacc67027").into(txtFirstLetter)
                txtFirstLetter.visibility = View.VISIBLE
                return false
            }

            override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                // This hide is needed because a recycled row may still show the fallback from an
                // earlier user.
                txtFirstLetter.visibility = View.GONE
                return false
            }
        }).dontTransform().into(imgContacts)
    }

    fun bind(user: GetUsersModel.User, position: Int, selectedAllClicked: Boolean) {

        chkTextParticipantName.text = user.name

        // Check state comes from the model, not the view, because row views are reused across
        // users.
        chkTextParticipantName.isChecked = user.isChecked
        onItemCheckListener.onItemChecked(user._id, chkTextParticipantName.isChecked, position)

        setUserProfilePicture(user, selectedAllClicked)

        chkTextParticipantName.setOnClickListener {
            // The new state is written back to the model so it survives recycling; position is the
            // value captured at bind time.
            chkTextParticipantName.isChecked = !chkTextParticipantName.isChecked
            user.isChecked = chkTextParticipantName.isChecked
            onItemCheckListener.onItemChecked(user._id, chkTextParticipantName.isChecked, position)
        }
    }
}
