/*
 * Shows contacts in a RecyclerView as a name next to a radio button, and keeps each row's
 * selection on the User's own isChecked flag. The adapter does not change selection when a row is
 * tapped. Each tap is passed to OnItemCheckListener with the phone number, the button's state and
 * the row position, and the owner is expected to update the flags and call notify. setSelectedAll
 * is the only place here that writes the flags directly.
 */
package com.norvezo.wya.main.onboarding.contacts

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import com.norvezo.wya.R
import com.norvezo.wya.model.User

import de.hdodenhof.circleimageview.CircleImageView

import java.util.concurrent.CopyOnWriteArrayList

class ContactsAdapter(private val mContext: Context, private val listContact: CopyOnWriteArrayList<User>?, private val onItemCheckListener: OnItemCheckListener) : RecyclerView.Adapter<ContactsAdapter.ContactViewHolder>() {

    /**
     * listContact is declared nullable but is dereferenced with !!, so a null list throws as soon
     * as the RecyclerView asks for the count.
     */
    override fun getItemCount(): Int {
        return listContact!!.size
    }

    override fun onBindViewHolder(contactViewHolder: ContactViewHolder, pos: Int) {
        val user = listContact!![pos]
        contactViewHolder.bind(user, pos)
    }

    override fun onCreateViewHolder(parent: ViewGroup, pos: Int): ContactViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_contacts, parent, false)
        return ContactViewHolder(view, onItemCheckListener)
    }

    /**
     * Sets every user's flag and then rebinds all rows, so each visible radio re-reads its flag in
     * bind.
     */
    fun setSelectedAll(checked: Boolean) {
        for (user in listContact!!) {
            user.isChecked = checked
        }
        notifyDataSetChanged()
    }

    class ContactViewHolder
    (itemView: View, private val onItemCheckListener: OnItemCheckListener) : RecyclerView.ViewHolder(itemView) {

        private var imgContacts: CircleImageView = itemView.findViewById<View>(com.norvezo.wya.production.R.id.imgParticipantOne) as CircleImageView
        private val txtContactName: TextView = itemView.findViewById<View>(R.id.chkTextParticipantName) as TextView
        private val radioContact: RadioButton = itemView.findViewById<View>(R.id.radioContact) as RadioButton

        fun bind(user: User, position: Int) {
            txtContactName.text = user.name
            // The avatar is hidden on every row, so only the name and the radio button are shown.
            imgContacts.visibility = View.GONE
            // Setting the state on every bind matters because holders are recycled; without it, a
            // row would keep the check state of the row it last showed.
            radioContact.isChecked = user.isChecked
            // Each bind replaces the listener from the holder's previous row, so the user and
            // position it captures always belong to the current row.
            radioContact.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // A RadioButton's click has already been applied when onClick runs, and a
                    // click only ever checks it, so the value passed here is the state after the
                    // tap.
                    onItemCheckListener.onItemChecked(user.phoneNumber, radioContact.isChecked, position)
                    // The tapped contact always stays shown as selected
                    radioContact.isChecked = true
                }
            })
        }
    }

    interface OnItemCheckListener {
        fun onItemChecked(phoneNumber: String?, checked: Boolean, position: Int)
    }
}
